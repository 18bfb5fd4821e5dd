/*
 * Holds the images and frame rectangles of one sprite, built from a resource name and a packed
 * flags int. load decodes the flags and picks a mode from the last character of the name. It then
 * loads one image or a numbered series, and takes frameRects either straight from the source array
 * or from MainClass.layoutFrames.
 */
package app.race;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite implements GameConstants
{
	public String baseName;
    public int frameCount;
	public Image[] frames;
    public boolean looping = false;
    public boolean oneShot = false;
    public boolean flipped;
	public byte[] variant;
	public short[] frameRects;

	public Sprite(InputStream resource, String name, int flags, int size, byte[] data, boolean[] rotated, byte format, short[] source, boolean flip)
	{
		load(name, flags, data, rotated, source, flip);
	}
	
	public Sprite(InputStream resource, String name, int flags, int size, byte[] data, boolean[] rotated, byte format, short[] source)
	{
		load(name, flags, data, rotated, source, false);
	}

	public Sprite()
	{
		
	}
	
    // flags: bits 8-11 hold the frame count, bit 7 means the source rects are used as they are
    private void load(String name, int flags, byte[] data, boolean[] rotated, short[] source, boolean flip)
    {
        // Once a count is found in bits 8 to 11, i keeps only the low byte, then loses bit 7 as
        // well. The remaining 7-bit value is the frame count for * and ? names and the strip count
        // for layoutFrames.
        int i = flags;
        int j = 0;
        frameCount = 1;
        if((flags & 0xf00) != 0)
        {
            frameCount = (flags & 0xf00) >> 8;
            i &= 0xff;
        }
        if((i & 0x80) == 128)
        {
            j = 1;
            i &= 0x7f;
        }
        flipped = flip;
        variant = data;
        // The last character of the name picks the mode: * marks looping and ? marks one-shot,
        // both taking frameCount from the low bits, while + only strips itself from baseName.
        String s = name.substring(name.length() - 1, name.length());
        if(s.compareTo("*") == 0)
        {
            looping = true;
            baseName = name.substring(0, name.length() - 1);
            frameCount = i;
        }
        else if(s.compareTo("?") == 0)
        {
            oneShot = true;
            baseName = name.substring(0, name.length() - 1);
            frameCount = i;
        }
        else if(s.compareTo("+") == 0)
            baseName = name.substring(0, name.length() - 1);
        // Looping and one-shot sprites load no images here and leave frames and frameRects null.
        if(!looping && !oneShot)
        {
            frames = new Image[frameCount];
            if(frameCount == 1)
            {
                try
                {
                    frames[0] = Image.createImage(name);
                }
                catch(Exception exception) { }
            } 
			else
            {
                // A failed image ends the loop and leaves the later entries null.
                try
                {
                    for(int k = 0; k < frameCount; k++)
                        frames[k] = Image.createImage(new StringBuffer().append(baseName).append(k).append(".png").toString());
						
                }
                catch(Exception exception1) { }
            }
            // With bit 7 set, the source rects are kept as they are. Otherwise layoutFrames gets
            // one frame per source pair, or i strips when source is null, sized from the first
            // image.
            frameRects = j != 0 ? source : MainClass.layoutFrames(source, source != null ? source.length >> 1 : i, frames[0]);
        }
    }
}
