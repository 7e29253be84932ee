package ge.devtool.app.model

/** The platform of a device: Android or iOS. */
enum class DevicePlatform { ANDROID, IOS }
