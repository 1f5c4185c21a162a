// Stand-in for Expo's AppContext: the context that the host hands each module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
