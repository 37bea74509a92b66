package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

/** The comparison of a version bound; printed as its JSON key. */
enum class ConstraintOperator(private val symbol: String) {
    EQUAL("="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    override fun toString() = symbol
}
