/*
 * Runs the game as a MIDlet. startApp runs once per run: it calls initGame, then shows a
 * RaceCanvas and starts its thread. initGame sets up two 168x156 offscreen buffers for RaceCanvas
 * and loads settings, best times and flags from the HiScore record store, writing defaults through
 * resetScores and saveData when the store is empty. It also loads music paths, a table of 22 ints,
 * the title and font sprites and the raw text bytes. Other code reaches this shared static state
 * through the static instance, and music goes through loadMusic, playSound and stopSound, which
 * share one Player.
 */
package app.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements GameConstants
{
	/**
	 * Single shared player; loadMusic replaces it and stopSound winds it down.
	 */
	static Player player;
	private RaceCanvas screen;
    /**
     * Three rows of seven ints, filled by resetScores or from the record and written back by
     * saveData row by row.
     */
    public static int[][] bestTimes;
    /**
     * Set in the constructor and cleared by exitGame; static code reaches the MIDlet through it.
     */
    public static MainClass instance;
	public byte soundEnabled;
	public byte lapCount;
	public byte vibrationEnabled;
    /**
     * Guards startApp, which the platform calls again on every resume after pauseApp, so setup
     * happens once.
     */
    private boolean started = false;
    public static byte[] flags;
    public static String playerName;
	public static RecordStore recordStore;
	static String currentMidi;

    public MainClass()
    {
        instance = this;
    }

    /**
     * Defaults used only when the store has no record. Row i of bestTimes is BASE_LAP_TIMES scaled by 3
     * + 2*i, so rows get factors 3, 5 and 7.
     */
    private void resetScores()
    {
        soundEnabled = 1;
        vibrationEnabled = 1;
        lapCount = 3;
        playerName = "ANONM";

        // Acts as a loop over rows 0 to 2 of bestTimes.
        int i = 0;
        do
        {
            if (i >= 3)
                break;

            for (int j = 0; j < 7; j++)
                bestTimes[i][j] = BASE_LAP_TIMES[j] * (3 + 2 * i);

            i++;
        }
        while (true);

        // Only the first of the seven flags starts set.
        flags[0] = 1;
        for (int i1 = 1; i1 < 7; i1++)
            flags[i1] = 0;
    }

    public void destroyApp(boolean flag)
    {
    }

    /**
     * Returns four shorts per frame in the order width, height, x, y, except in two cases that
     * return only a width and height pair. Note that baseW holds the image height and baseH its
     * width.
     */
    static short[] layoutFrames(short[] frames, int count, Image tex)
    {
        int baseW = 1;
        int baseH = 1;
        try
        {
            baseW = tex.getHeight();
            baseH = tex.getWidth();
        }
        catch (Exception exception) { }

        // With no source rects, the image is cut into count equal horizontal strips stacked from y
        // 0, and a count of 0 is treated as 1. Example: a 20x60 image with count 3 gives 20x20
        // strips at y 0, 20 and 40.
        if (frames == null)
        {
            if (count == 0)
                count = 1;

            short w = (short)baseH;
            short h = (short)(baseW / count);
            short[] result = new short[count * 4];
            short x = 0;
            short y = 0;
            for (int i = 0; i < count; i++)
            {
                result[i * 4 + 2] = x;
                result[i * 4 + 3] = y;
                result[i * 4 + 0] = w;
                result[i * 4 + 1] = h;
                y += h;
            }

            return result;
        }

        // A first value of -1 asks for the image's own width and height.
        if (frames[0] == -1)
        {
            short[] baseSize = new short[2];
            baseSize[0] = (short)baseH;
            baseSize[1] = (short)baseW;
            return baseSize;
        }

        // A single frame returns the first source pair as width and height, with no position.
        if (count == 1)
        {
            short[] baseSize = new short[2];
            baseSize[0] = frames[0];
            baseSize[1] = frames[1];
            return baseSize;
        }

        // Frames are stacked in columns; a new column starts when the image height is exceeded
        short maxW = 0;
        short[] result = new short[count * 4];
        short x = 0;
        short y = 0;
        int i = 0;
        // Example: image height 32, source {16,20, 8,10}, count 3. Frame 0 goes to (0,0) at 16x20.
        // Frame 1 goes to (0,20) at 8x10, since 20+10 fits in 32. Frame 2 wraps back to pair 0,
        // and 30+20 exceeds 32, so it starts a new column at (16,0).
        for (int j = 0; j < count; j++)
        {
            if (y + frames[i * 2 + 1] > tex.getHeight())
            {
                y = 0;
                x += maxW;
                maxW = 0;
            }

            result[j * 4 + 2] = x;
            result[j * 4 + 3] = y;
            result[j * 4 + 0] = frames[i * 2 + 0];
            result[j * 4 + 1] = frames[i * 2 + 1];
            y += frames[i * 2 + 1];
            
            // The widest frame of a column sets how far the next column shifts right.
            if (maxW < result[j * 4 + 0])
                maxW = result[j * 4 + 0];
           
            i++;
            // Wrapping i reuses the source pairs when count exceeds their number.
            if (i * 2 >= frames.length)
                i = 0;
        }

        return result;
    }

    public void pauseApp()
    {
    }

    public static void exitGame()
    {
        instance.destroyApp(true);
        // instance is cleared right after this, so it must be its last use.
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * firstRecord == 1 appends the first record; any other value overwrites record 1. The field order
     * must match the read order in initGame. Errors are swallowed, so a failed save leaves the old
     * record.
     */
    public final void saveData(byte firstRecord)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(soundEnabled);
            dataoutputstream.writeByte(vibrationEnabled);
            dataoutputstream.writeByte(lapCount);
            dataoutputstream.writeUTF(playerName);
		
		// Record layout: three setting bytes, the name as modified UTF-8 with a two-byte length,
		// 21 ints row by row, then seven flag bytes.
		for(int j = 0; j < 3; j++)
			{
				for(int k = 0; k<7; k++)
					dataoutputstream.writeInt(bestTimes[j][k]);
			}
		
			for(int l = 0; l<7; l++)
				dataoutputstream.writeByte(flags[l]);
		
            dataoutputstream.close();
		
            byte record[] = bytearrayoutputstream.toByteArray();
            // Passing true creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if(firstRecord == 1)
                recordStore.addRecord(record, 0, record.length);
            else
                recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // Closing again here releases the store if the failure came after it was opened.
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception closeException) { }
        }
    }
    /**
     * The arrays are allocated at class load so resetScores and initGame fill them in place. Their
     * sizes must match the 3x7 and 7 loops used in saving and loading.
     */
    static
    {
        System.gc();
        bestTimes = new int[3][7];
        flags = new byte[7];
        currentMidi = null;
        player = null;
    }

    static String resourcePath(String path)
    {
        return path;
    }

	/**
	 * Loads the file anew on every call before starting it; any failure leaves the game silent.
	 */
	static void playSound(String midi)
	{
		try
		{
			loadMusic(midi);
			player.start();
		}
		catch(Exception exception) { }
	}
	
	/**
	 * Stops and releases the previous player first. currentMidi records the requested file even if
	 * creating the player then fails. The path is resolved from the jar root.
	 */
	static void loadMusic(String midi)
	{
		stopSound();
		try
		{
			currentMidi = midi;
			player = Manager.createPlayer(new Object().getClass().getResourceAsStream(midi), "audio/midi");
			player.realize();
			player.prefetch();
		}
		catch(Exception exception) { }
	}

	/**
	 * Drops the reference without stopping or closing the player.
	 */
	static void clearPlayer()
	{
		try
		{
			player = null;
		}
		catch(Exception exception)
		{
			System.out.println(exception);
		}
			
	}
    static void stopSound()
    {
        if(player != null)
            try
            {
                // Each step moves the player down one state, so this order lets all three run in
                // one pass.
                if(MainClass.player.getState() == Player.STARTED)
                    MainClass.player.stop();
                if(MainClass.player.getState() == Player.PREFETCHED)
                    MainClass.player.deallocate();
                if(MainClass.player.getState() == Player.REALIZED)
                    MainClass.player.close();
                // currentMidi is cleared on both paths so that no file counts as loaded.
                MainClass.currentMidi = null;
            }
            catch(Exception exception)
            {
				currentMidi = null;
            }
    }

    public void startApp()
    {
        if (started)
            return;

        started = true;
        System.gc();
        initGame();

        // initGame fills the RaceCanvas static fields before the canvas is built.
        screen = new RaceCanvas();
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    public final void initGame()
    {
        // Two offscreen buffers; frontImage and backImage start as these same two images.
        RaceCanvas.initialFrontImage = Image.createImage(168, 156);
        RaceCanvas.initialBackImage = Image.createImage(168, 156);
        RaceCanvas.initialBlitGfx = RaceCanvas.initialFrontImage.getGraphics();
        RaceCanvas.initialSpareBlitGfx = RaceCanvas.initialBackImage.getGraphics();
        // initialActiveGfx and initialBackGfx alias the two 168x156 buffers and do not add new ones.
        RaceCanvas.initialActiveGfx = RaceCanvas.initialBlitGfx;
        RaceCanvas.initialBackGfx = RaceCanvas.initialSpareBlitGfx;
        RaceCanvas.frontImage = RaceCanvas.initialFrontImage;
        RaceCanvas.backImage = RaceCanvas.initialBackImage;
		
        try
        {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // saveData opens the store itself, so it is closed first. The first added record
            // gets ID 1, which the else branch reads.
            if(recordStore.getNumRecords() == 0)
            {
                resetScores();
                recordStore.closeRecordStore();
                saveData((byte)1);
            } 
			else
            {
                // Fields are read in the exact order saveData writes them, so a change in one
                // needs the same change in the other.
                byte record[] = recordStore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
                soundEnabled = datainputstream.readByte();
                vibrationEnabled = datainputstream.readByte();
                lapCount = datainputstream.readByte();
                playerName = datainputstream.readUTF();
                for(int j = 0; j < 3; j++)
                {
                    for(int k = 0; k < 7; k++)
                        bestTimes[j][k] = datainputstream.readInt();
					
                }
                for(int l = 0; l < 7; l++)
                    flags[l] = datainputstream.readByte();
				
                datainputstream.close();
                recordStore.closeRecordStore();
            }
        }
        catch(Exception exception) { }
        
		clearPlayer();
		RaceCanvas.menuMidi = resourcePath("/f1/Resources/inicio.mid");
		RaceCanvas.titleMidi = resourcePath("/f1/Resources/topgam.mid");
		RaceCanvas.congratsMidi = resourcePath("/f1/Resources/congrats.mid");
		RaceCanvas.recordMidi = resourcePath("/f1/Resources/record.mid");
		
		
			try
			{
				// The 22 ints start at byte offset 510 of the file, after skipping 384 and then
				// 126 bytes.
				DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/tablas.bin"));
				datainputstream.skip(384L);
				datainputstream.skip(42 * 3);
				for(int i1 = 0; i1 < 22; i1++)
					RaceCanvas.sqrtSeeds[i1] = datainputstream.readInt();
				
				datainputstream.close();
			}
			catch(Exception exception) { }
			
		
			// Flags 134 set bit 7 with no count in bits 8 to 11, so Sprite loads one image and
			// keeps MENU_FRAMES as its rects.
			RaceCanvas.titleSprite = new Sprite(null,"/f1/Resources/topgam_total.png",134,0,null,null,(byte)0,MENU_FRAMES);
			// Flags 672 give a count of two frames and set bit 7. The trailing + is stripped, so
			// typo0.png and typo1.png are loaded, with FONT_FRAMES as rects.
			RaceCanvas.fontSprite = new Sprite(null,"/f1/Resources/typo+",672,0,null,null,(byte)0,FONT_FRAMES,true);
			// Replaces the null data passed to the constructor with a one-byte array.
			RaceCanvas.fontSprite.variant = new byte[1];
			DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/Textos.txt"));
			try
			{
				int i = 0;
				// The first pass only counts bytes, since the resource size is not known ahead.
				// The array is then sized exactly, and a fresh stream is opened because the first
				// one is used up.
				while(datainputstream.read() != -1)
					i++;

				datainputstream.close();
				RaceCanvas.textBytes = new byte[i];
			

				DataInputStream datainputstream1 = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/Textos.txt"));
				for(int index = 0; index < i; index++)
					RaceCanvas.textBytes[index] = datainputstream1.readByte();
				
				datainputstream1.close();
            }
			catch(Exception exception1) { }
			
    }
}
