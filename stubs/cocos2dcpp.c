/* Stand-in for the game's native library libcocos2dcpp.so: the cocos2d-x
   engine and game are not rebuilt here. The build makes this near-empty
   library so that System.loadLibrary and System.load find a real one. */
int cocos2dcpp_stand_in = 1;
