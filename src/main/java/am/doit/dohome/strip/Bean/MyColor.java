/*
 * Holds one colour as separate red, green and blue values. The int constructor extracts 0–255
 * channels, so 0xFF102030 gives 16, 32 and 48, and the alpha byte is dropped. The three string
 * forms differ only in their labels, and toString() has a leading space.
 */
package am.doit.dohome.strip.Bean;

import android.graphics.Color;

public class MyColor {
    public int Red;
    public int Green;
    public int Blue;

    public MyColor(int red, int green, int blue) {
        this.Red = red;
        this.Green = green;
        this.Blue = blue;
    }

    public MyColor(int colorInt) {
        this.Red = Color.red(colorInt);
        this.Green = Color.green(colorInt);
        this.Blue = Color.blue(colorInt);
    }

    @Override
    public String toString() {
        return " " + Red + "," + Green + "," + Blue;
    }

    public String toString1() {
        return "R=" + Red + ", G=" + Green + ", B=" + Blue;
    }

    public String toString2(){
        return "Red=" + Red + ", Green=" + Green + ", Blue=" + Blue;
    }
}
