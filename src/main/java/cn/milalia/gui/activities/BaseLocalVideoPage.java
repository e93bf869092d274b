package cn.milalia.gui.activities;

/** The content of the local videos' host (LocalVideoHost). */
public abstract class BaseLocalVideoPage extends ContentPage {
}
