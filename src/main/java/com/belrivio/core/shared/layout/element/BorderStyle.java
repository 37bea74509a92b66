/*
 * Describes how an element's border is drawn: each constant fixes a fill colour, a stroke colour,
 * a corner radius and a 3D flag, read through the four getters. The enum-level values are white
 * fill, black stroke, no 3D and radius 0.0. A constant's body overrides only the getters whose
 * value differs, so PLAIN keeps all four defaults. Names ending in _ROUNDED use radius 7.0, names
 * containing 3D turn the flag on, and INVERTED names switch to black fill with a white stroke.
 */
package com.belrivio.core.shared.layout.element;

import com.belrivio.core.shared.layout.canvas.Color;

public enum BorderStyle {
    PLAIN,
    /**
     * Overrides only getRadius, so the colours and the 3D flag still come from the enum-level
     * getters.
     */
    PLAIN_ROUNDED {
        private final double radius = 7.0;

        @Override
        public double getRadius() {
            return radius;
        }
    },
    BUTTON3D {
        private final boolean threeD = true;

        @Override
        public boolean isThreeD() {
            return threeD;
        }
    },
    BUTTON3D_ROUNDED {
        private final boolean threeD = true;
        private final double radius = 7.0;

        @Override
        public double getRadius() {
            return radius;
        }

        @Override
        public boolean isThreeD() {
            return threeD;
        }
    },
    /**
     * Overrides only the two colour getters, so radius stays 0.0 and the border is flat.
     */
    INVERTED {
        private final Color fillColor = Color.BLACK;
        private final Color strokeColor = Color.WHITE;

        @Override
        public Color getFillColor() {
            return fillColor;
        }

        @Override
        public Color getStrokeColor() {
            return strokeColor;
        }
    },
    INVERTED_ROUNDED {
        private final Color fillColor = Color.BLACK;
        private final Color strokeColor = Color.WHITE;
        private final double radius = 7.0;

        @Override
        public double getRadius() {
            return radius;
        }

        @Override
        public Color getFillColor() {
            return fillColor;
        }

        @Override
        public Color getStrokeColor() {
            return strokeColor;
        }
    },
    INVERTED3D {
        private final Color fillColor = Color.BLACK;
        private final Color strokeColor = Color.WHITE;
        private final boolean threeD = true;

        @Override
        public Color getFillColor() {
            return fillColor;
        }

        @Override
        public Color getStrokeColor() {
            return strokeColor;
        }

        @Override
        public boolean isThreeD() {
            return threeD;
        }
    },
    INVERTED3D_ROUNDED {
        private final Color fillColor = Color.BLACK;
        private final Color strokeColor = Color.WHITE;
        private final boolean threeD = true;
        private final double radius = 7.0;

        @Override
        public double getRadius() {
            return radius;
        }

        @Override
        public Color getFillColor() {
            return fillColor;
        }

        @Override
        public Color getStrokeColor() {
            return strokeColor;
        }

        @Override
        public boolean isThreeD() {
            return threeD;
        }
    };

    /**
     * Defaults returned for any constant whose body does not override the matching getter.
     */
    private final Color fillColor = Color.WHITE;
    private final Color strokeColor = Color.BLACK;

    /**
     * Never assigned, so they keep false and 0.0; constants that need other values override the
     * getters instead.
     */
    private boolean threeD;
    private double radius;

    public double getRadius() {
        return radius;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public boolean isThreeD() {
        return threeD;
    }
}
