/*
 * Four fixed int resource-id constants; the class only stores values and has no behaviour.
 */
package app.resource.ids;

public final class AppStringIds {
    public static final int APP_NAME_RES = 2131951620;
    public static final int TITLE_RES = 2131952029;
    public static final int MESSAGE_RES = 2131952041;
    public static final int BUTTON_RES = 2131952042;
}
