/* Empty stand-in for libbass_mpc: lets System.loadLibrary("bass_mpc") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
