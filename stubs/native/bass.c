/* Empty stand-in for libbass: lets System.loadLibrary("bass") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
