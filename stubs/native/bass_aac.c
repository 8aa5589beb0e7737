/* Empty stand-in for libbass_aac: lets System.loadLibrary("bass_aac") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
