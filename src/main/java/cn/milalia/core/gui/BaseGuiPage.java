package cn.milalia.core.gui;

import com.mob.tools.FakeActivity;

/**
 * A page that is itself a FakeActivity (my profile, the online player, the video details): it
 * builds its view in onCreate on {@code activity}.
 */
public abstract class BaseGuiPage extends FakeActivity {
}
