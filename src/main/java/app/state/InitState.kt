package app.state

/** Where the SDK stands in its initialization. */
@Suppress("EnumEntryName")
enum class InitState { not_started_yet, initialization_in_progress, initialized, initialization_failed }

/** Shared by MinoLin and its WindowHost, which moves it through a load. */
class SdkStateHolder {
    @Volatile
    var state = InitState.not_started_yet
}

enum class LogLevel { DEBUG, ERROR }
