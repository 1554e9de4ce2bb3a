/*
 * Holds a Facebook user's id, name and picture URL in public fields with plain getters; the
 * two-argument constructor leaves picURL null.
 */
package org.cocos2dx.cpp;

public class FBPlayer {

    public String ID;
    public String name;
    public String picURL;

    public FBPlayer(String id, String name) {
        this.ID = id;
        this.name = name;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getPicURL() {
        return picURL;
    }

    public FBPlayer(String id, String name, String imgURL) {
        this.ID = id;
        this.name = name;
        this.picURL = imgURL;
    }
}
