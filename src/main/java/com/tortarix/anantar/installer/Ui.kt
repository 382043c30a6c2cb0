/*
 * Builds every view in code rather than from layout resources. It holds a palette of ARGB colour
 * ints, dp conversion, factories for styled text views and tinted buttons, and the header, footer
 * and donate dialog composed from them. Each view factory takes the Context to build in and
 * returns a new view, while donateDialog shows its dialog directly. The footer's heart text is the
 * only place here that opens that dialog.
 */
package com.tortarix.anantar.installer

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Shared palette, fonts and views. */
object Ui {
    /**
     * The hex literals exceed Int's range and so are Longs; toInt keeps the low 32 bits, giving
     * the ARGB int that setTextColor expects.
     */
    const val GOLD = 0xFFD4AF37.toInt()
    const val DIM = 0xFFBDBDBD.toInt()
    const val OK = 0xFF4CAF50.toInt()
    const val BAD = 0xFFEF5350.toInt()
    const val RED = 0xFFB71C1C.toInt()
    const val PRIMARY = 0xFF8A6D1F.toInt()
    /**
     * Private, used only as the disabled tint in button.
     */
    private const val DISABLED = 0xFF3A3A3A.toInt()

    /**
     * Truncates rather than rounds; at density 2.75, dp(c, 12) gives 33, and dp(c, 5) gives 13
     * from 13.75.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /** Logo beside the title. */
    fun header(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(c, 8), 0, dp(c, 16))
        // The logo is a fixed 72dp square; the title that follows keeps default wrap-content size.
        addView(
            ImageView(c).apply { setImageResource(R.drawable.app_icon) },
            LinearLayout.LayoutParams(dp(c, 72), dp(c, 72)),
        )
        addView(
            TextView(c).apply {
                setText(R.string.title)
                // Unlike the other text here, the title uses the platform cursive family instead
                // of a bundled font.
                typeface = Typeface.create("cursive", Typeface.NORMAL)
                setTextColor(GOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                setPadding(dp(c, 12), 0, 0, 0)
            },
        )
    }

    /** Title, byline, and a tappable heart that opens the donate QR. */
    fun footer(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(c, 20), 0, dp(c, 8))
        // One layout params object is shared by all three children, each taking full width with
        // its text centred inside.
        val center = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        addView(
            TextView(c).apply {
                setText(R.string.title)
                typeface = c.resources.getFont(R.font.inter_medium)
                setTextColor(GOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER
            },
            center,
        )
        addView(
            TextView(c).apply {
                setText(R.string.byline)
                typeface = c.resources.getFont(R.font.inter_regular)
                setTextColor(DIM)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
                setPadding(0, dp(c, 6), 0, 0)
            },
            center,
        )
        // Tapping the heart opens the donate QR.
        addView(
            TextView(c).apply {
                text = "♥  " + c.getString(R.string.support_this_project)
                typeface = c.resources.getFont(R.font.inter_medium)
                setTextColor(0xFFFF4081.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
                setPadding(0, dp(c, 14), 0, 0)
                setOnClickListener { donateDialog(c) }
            },
            center,
        )
    }

    /** Shows the donate QR in a dialog, centered. */
    private fun donateDialog(c: Context) {
        val pad = dp(c, 12)
        val content = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(c, 20), pad, dp(c, 20), dp(c, 4))
            addView(
                ImageView(c).apply {
                    setImageResource(R.drawable.donate_qr)
                    // The white background and 10dp padding frame the code with a light border
                    // whatever the dialog theme.
                    setBackgroundColor(Color.WHITE)
                    setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10))
                },
                LinearLayout.LayoutParams(dp(c, 240), dp(c, 240)),
            )
            addView(
                TextView(c).apply {
                    setText(R.string.donate_qr_hint)
                    typeface = c.resources.getFont(R.font.inter_regular)
                    setTextColor(DIM)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(c, 12), 0, 0)
                },
            )
        }
        // The OK button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(c)
            .setTitle(R.string.support_this_project)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * A null colour leaves the theme's text colour; medium picks the medium-weight bundled font
     * instead of the regular one.
     */
    fun text(c: Context, res: Int, sp: Float, color: Int? = null, medium: Boolean = false) =
        TextView(c).apply {
            setText(res)
            typeface = c.resources.getFont(if (medium) R.font.inter_medium else R.font.inter_regular)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            if (color != null) setTextColor(color)
        }

    fun button(c: Context, res: Int, bg: Int = PRIMARY) = Button(c).apply {
        setText(res)
        typeface = c.resources.getFont(R.font.inter_medium)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTextColor(Color.WHITE)
        // ColorStateList takes the first matching state set: enabled buttons get bg, and the empty
        // set, placed last, matches everything else, so disabled buttons show DISABLED. With the
        // order swapped, the empty set would match first and every button would show DISABLED.
        backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(bg, DISABLED),
        )
    }
}
