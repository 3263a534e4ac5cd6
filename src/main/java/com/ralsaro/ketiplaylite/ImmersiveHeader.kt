package com.ralsaro.ketiplaylite

import android.content.Context
import android.graphics.Color
import android.widget.ImageView

/**
 * The header that screen() puts at the top of every screen: the logo centred on the screens' dark
 * blue.
 */
class ImmersiveHeader(context: Context) : ImageView(context) {
    init {
        setImageResource(R.drawable.ketiplay_lite_logo)
        // FIT_CENTER keeps the logo's aspect ratio and leaves the dark blue in any spare width or
        // height.
        scaleType = ScaleType.FIT_CENTER
        setBackgroundColor(Color.rgb(7, 22, 50))
        contentDescription = context.getString(R.string.app_name)
    }
}
