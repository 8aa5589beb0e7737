/* Empty stand-in for libbassmidi: lets System.loadLibrary("bassmidi") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
