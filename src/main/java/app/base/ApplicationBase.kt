package app.base

import android.app.Application

/** The open application class that the app's BaseApplication builds on. */
open class ApplicationBase : Application()
