/*
 * Two callbacks, onFullScreen and onToView, each passed a SimpleVideoViewPort.
 */
package cn.milalia.gui.components.port;

import cn.milalia.gui.layouts.port.SimpleVideoViewPort;

public interface OnFullScreenListener {

	public void onFullScreen(SimpleVideoViewPort svv);

	public void onToView(SimpleVideoViewPort svv);

}
