/*
 * Assembles the "hill1" part: distance and depth both take width, and two houses, each with
 * windows w1 and w2, plus a bottom-snapped body sprite become its children.
 */
package app.scene;

import landscape.PartContainer;

import parts.SpritePart;

public final class Hill1Landscape extends PartContainer {
    public Hill1Landscape(float width) {
        super("hill1");
        setDistance(width);
        setDepth(width);
        SpritePart body = new SpritePart("body", width);
        body.snapToBottom = true;
        buildings.House house1 = new buildings.House("house1", width);
        house1.getWindows().add("w1");
        house1.getWindows().add("w2");
        addChild(house1);
        buildings.House house2 = new buildings.House("house2", width);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild(house2);
        // The body is added after both houses, so it is the last child.
        addChild(body);
    }
}
