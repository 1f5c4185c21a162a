// Stand-in for React Native's ReleaseLevel, with the one level that the app uses.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
