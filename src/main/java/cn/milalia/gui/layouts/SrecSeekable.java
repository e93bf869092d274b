package cn.milalia.gui.layouts;

/**
 * SeekBar子类的接口标识
 *
 */
public interface SrecSeekable {
}
