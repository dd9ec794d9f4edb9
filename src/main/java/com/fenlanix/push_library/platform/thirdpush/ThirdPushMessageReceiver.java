/*
 * Exposes the inherited Xiaomi message receiver in this package, adding no behavior.
 */
package com.fenlanix.push_library.platform.thirdpush;

import com.pridarix.push.XiaoMiPushMessageReceiver;

public class ThirdPushMessageReceiver extends XiaoMiPushMessageReceiver {

}
