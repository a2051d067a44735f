/*
 * Window item that shows a transparent UiButton. Its icon follows the current location's
 * landscape, and its height follows the controller's item height.
 */
package app.ui;

import app.weather.SceneController;

import gui.UiButton;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

public final class TransparentButtonItem extends AuthorWindow {
    private final UiButton button;

    public TransparentButtonItem() {
        // The UI scale is read once, so a later scale change does not resize this button. The
        // minimum width is 50 × scale, for example 100 at scale 2.
        float scale = Stage.Companion.getInstance().getUiManager().getScale();
        button = new UiButton();
        button.setName("RsButtonTransparent");
        button.init();
        button.setInteractive(true);
        button.setColor(0);
        button.setPressedMode("alpha");
        button.setHoverMode("color");
        button.setScale(scale);
        button.setX(0.0F);
        button.setY(0.0F);
        button.minWidth = ((float) 50) * scale;
    }

    @Override
    public void onDispose() {
    }

    @Override
    public DisplayObject getView() {
        return this.button;
    }

    @Override
    public void updateText() {
        String name = getController().context.getLocation().getInfo().getLandscapeId();
        // A location without a landscape id falls back to the icon for "default".
        if (name == null) {
            name = "default";
        }
        this.button.getIcon().setTexture(SceneController.getIconName(name));
        button.validate();
        button.update();
    }

    @Override
    public void updateSize() {
        button.setHeight(getController().getItemHeight());
    }
}
