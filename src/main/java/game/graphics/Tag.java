/*
 * Plain data holder; the constructor stores only the low eight bits of its argument in low.
 */
package game.graphics;

public final class Tag {

    public byte low; 
    public byte high; 
    public int value; 
    public String label; 

    public Tag(int intValue) {
        low = (byte) intValue;
    }

}
