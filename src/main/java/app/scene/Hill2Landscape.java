/*
 * Assembles the "hill2" part the same way as hill1, but with house2 (windows w1 and w2) and house3
 * (windows w1 to w4); distance and depth both take width.
 */
package app.scene;

import landscape.PartContainer;

import parts.SpritePart;

public final class Hill2Landscape extends PartContainer {
    public Hill2Landscape(float width) {
        super("hill2");
        setDistance(width);
        setDepth(width);
        SpritePart body = new SpritePart("body", width);
        body.snapToBottom = true;
        buildings.House house2 = new buildings.House("house2", width);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild(house2);
        buildings.House house3 = new buildings.House("house3", width);
        house3.getWindows().add("w1");
        house3.getWindows().add("w2");
        house3.getWindows().add("w3");
        house3.getWindows().add("w4");
        addChild(house3);
        // The bottom-snapped body sprite is added after both houses, making it the final child.
        addChild(body);
    }
}
