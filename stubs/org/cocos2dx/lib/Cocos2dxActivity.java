// Stand-in for cocos2d-x's Cocos2dxActivity: the engine is not rebuilt here.
// A plain Activity, so that the game's AppActivity can be started.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
