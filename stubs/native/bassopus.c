/* Empty stand-in for libbassopus: lets System.loadLibrary("bassopus") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
