package habit.color

// The app's resource ids under the names the widget code uses: the R that aapt makes for this
// package from src/main/res.
typealias ColorRes = R.color
typealias DimenRes = R.dimen
typealias DrawableRes = R.drawable
typealias FontIds = R.font
typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias StringRes = R.string
