// Stand-in for the CalCon framework's base activity, which cannot be had here. The real one turns
// framework features on by its flags; this one has none of those features and keeps the flags only.
package com.calcon.framework.ui

import androidx.appcompat.app.AppCompatActivity

open class CalConActivity(vararg val flags: Boolean) : AppCompatActivity()
