package rs.lib.mp.pixi;

/**
 * A display object that shows a texture, or a solid placeholder of width x height without one.
 */
public class Sprite extends DisplayObject {
    private Texture texture;
    private float width;
    private float height;
    private int color = 0xFFFFFF;

    public Sprite() {
        this(null);
    }

    public Sprite(Texture texture) {
        this.texture = texture;
        width = texture != null ? texture.getWidth() : 0f;
        height = texture != null ? texture.getHeight() : 0f;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    /** Shows the UI atlas's texture of that name at its size; nothing when the atlas has none. */
    public void setTexture(String name) {
        texture = assets.UiAssets.instance.getUiAtlas().findTexture(name);
        width = texture != null ? texture.getWidth() : 0f;
        height = texture != null ? texture.getHeight() : 0f;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }
}
