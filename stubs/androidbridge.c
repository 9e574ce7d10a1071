/* Stand-in for the app's native library libandroidbridge.so, which can't be had: App loads it at start
   and calls nothing in it, so an empty shared library satisfies System.loadLibrary. */
