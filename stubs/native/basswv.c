/* Empty stand-in for libbasswv: lets System.loadLibrary("basswv") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
