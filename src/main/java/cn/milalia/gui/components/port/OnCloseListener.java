/*
 * Callback that receives the SimpleVideoViewPort being closed.
 */
package cn.milalia.gui.components.port;

import cn.milalia.gui.layouts.port.SimpleVideoViewPort;

public interface OnCloseListener {

	public void onClose(SimpleVideoViewPort svv);

}
