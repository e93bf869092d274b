package cn.milalia.gui.activities;

/** The content of the change-password host (HostActivity). */
public abstract class BaseLandPage extends ContentPage {
}
