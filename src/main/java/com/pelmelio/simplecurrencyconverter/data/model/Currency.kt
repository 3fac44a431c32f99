package com.pelmelio.simplecurrencyconverter.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A currency by its code: its rate to the base currency and its full name. The rates response
 * gives only the rate, the symbols response only the full name.
 */
@Entity(tableName = "currencies")
class Currency(@PrimaryKey val name: String, var value: Float, var fullName: String) {
    @Ignore
    constructor(name: String, value: Float) : this(name, value, "")

    @Ignore
    constructor(name: String, fullName: String) : this(name, 0f, fullName)
}
