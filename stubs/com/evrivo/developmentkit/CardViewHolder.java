// Stand-in for cardview's CardViewDelegate (the holder a CardView hands its background helpers):
// the card, its background drawable, and the padding it is given.
package com.evrivo.developmentkit;

public class CardViewHolder {
    public Object background;
    public Object cardView;
    public final int[] padding = new int[4];

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }
}
