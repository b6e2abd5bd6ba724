/*
 * Decodes a GIF held in buffer. The caller must set buffer and frames, call readHeader, which
 * reads the screen size and global colors and allocates the canvas arrays and bitmaps, and then
 * call readFrames. readFrames walks the block stream and records, for each image, its geometry,
 * disposal and delay plus the buffer offset of its compressed data. renderFrame(i) then seeks to
 * that offset, LZW-decodes the color indices, applies the previous frame's disposal and draws
 * through activeColorTable into frameBitmap. Frames must be rendered in order, because disposal
 * reads the previous result and savedBitmap. Any read past the end sets status to STATUS_ERROR,
 * and that status stops the loops.
 */
package com.britera.android.gif;

import android.graphics.Bitmap;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GifDecoder {
    private static final String TAG = GifDecoder.class.getSimpleName();

    /**
     * Starts at 0, which is STATUS_OK; the private read helpers set it to STATUS_ERROR.
     */
    public int status;
    public int frameCount;
    public int backgroundColor;
    public int backgroundIndex;
    public int[] globalColorTable;
    /**
     * renderFrame looks up every pixel index here, so the caller must set it before rendering.
     */
    public int[] activeColorTable;

    public int framePointer;
    public Bitmap frameBitmap;
    public ArrayList<GifFrame> frames;

    /**
     * The read helpers and renderFrame move this buffer's position, so it carries parse state
     * between calls.
     */
    public ByteBuffer buffer;

    private boolean hasGlobalTable;
    private boolean hasLocalTable;
    private int globalTableSize;
    private int localTableSize;

    private int width;
    private int height;

    private int loopCount = 1;
    private int pixelAspectRatio;


    /**
     * Turns colorTableSize RGB triples into opaque ARGB ints. For example, bytes ff,00,00 become
     * 0xFFFF0000. The array always has 256 entries, so any byte-sized index can be looked up. If
     * the buffer runs out, status is set and a table of zeros is returned.
     */
    private int[] readColorTable(int colorTableSize) {
        int[] table = null;
        
        int numBytes = 3 * colorTableSize;
        byte[] colorTable = new byte[numBytes];

        int i = 0, j = 0;
        try {
            table = new int[256]; // max size to avoid bounds checks
            buffer.get(colorTable);
            while (i < colorTableSize) {
                int r = colorTable[j++] & 0xff;
                int g = colorTable[j++] & 0xff;
                int b = colorTable[j++] & 0xff;
                table[i++] = (0xff << 24) | (r << 16) | (g << 8) | b;
            }
        } catch (BufferUnderflowException e) {
            status = STATUS_ERROR;
        }

        return table;
    }

    /**
     * A GIF sub-block holds at most 255 data bytes, so 256 bytes always fit one block.
     */
    private byte[] blockBuffer = new byte[256];
    private int blockSize = 0;

    /**
     * Reading past the end sets status to STATUS_ERROR and returns 0, so callers keep running and
     * check hasError afterwards.
     */
    private int readByte() {
        int value;
        try {
            value = buffer.get() & 0xff;
        } catch (Exception e) {
            status = STATUS_ERROR;
            return 0;
        }
        return value;
    }

    /**
     * The low byte comes first: 0x40 then 0x01 gives 0x0140, which is 320. The (short) cast
     * sign-extends, so 0xFF,0xFF gives -1.
     */
    private int readShort() {
        // little-endian, like the rest of the file
        return (short) (readByte() | readByte() << 8);
    }

    /**
     * Reads one length byte and then that many bytes into blockBuffer, and returns how many were
     * read. A length of 0 is the block terminator and returns 0 with blockSize 0. That zero is
     * what skipBlocks and the LZW reader use to stop.
     */
    private int readBlock() {
        int bytesRead = 0;
        blockSize = readByte();
        if (blockSize > 0) {
            try {
                int n = 0;
                int count;
                while (n < blockSize) {
                    count = blockSize - n;
                    buffer.get(blockBuffer, n, count);
                    n += count;
                }
                bytesRead = n;
            } catch (Exception e) {
                status = STATUS_ERROR;
            }
        }
        return bytesRead;
    }

    /**
     * In the Netscape extension, the sub-block with id 1 holds the loop count low byte first. For
     * example, 05 00 gives 5. Sub-blocks are read until the zero terminator or an error.
     */
    private void readNetscapeExtension() {
        do {
            readBlock();
            if (blockBuffer[0] == 1) {
                // loop count sub-block
                int b1 = blockBuffer[1] & 0xff;
                int b2 = blockBuffer[2] & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while (blockSize > 0 && !hasError());
    }

    /**
     * Steps over a chain of sub-blocks up to the zero-length terminator without looking at their
     * contents.
     */
    private void skipBlocks() {
        do {
            readBlock();
        } while (blockSize > 0 && !hasError());
    }

    public boolean hasError() {
        return status != STATUS_OK;
    }

    private GifFrame currentFrame;

    /**
     * Reads blocks one after another until the 0x3b trailer, an unknown byte or an error. A
     * graphic control extension creates currentFrame. The image descriptor that follows fills it
     * in and adds it to frames. Image data is not decoded here; only its position is recorded.
     */
    public void readFrames() {
        // decode the frames
        boolean done = false;
        while (!done && !hasError()) {
            int code = readByte();
            switch (code) {
                case 0x21: // extension
                    code = readByte();
                    switch (code) {
                        case 0xff:
                        	{	// application extension
	                            // The first sub-block of an application extension starts with an
	                            // 11-byte identifier, which is compared to select the Netscape
	                            // loop block.
	                            readBlock();
	                            String ext = "";
	                            for (int i = 0; i < 11; i++) {
	                                ext += (char) blockBuffer[i];
	                            }
	                            boolean isNetscape = ext.equals("NETSCAPE2.0");
                        		if (isNetscape) {
                        			readNetscapeExtension();
                        			// This break leaves the inner switch, so a handled Netscape
                        			// extension does not also run skipBlocks below.
                        			break;
                        		}
                            }
                            // other application extensions fall through and are skipped
                        default:
                        	{	// something else (uninteresting)
                            	skipBlocks();
                        	}
                        	break;
                        case 0xf9:
                        	{
                            	// read graphics control extension
                            	currentFrame = new GifFrame();
			                
			                	readByte(); //block size
			                	int packedFields = readByte();
			                	
			                	// Bits 2 to 4 hold the disposal method. An unspecified value (0)
			                	// is treated as 1, which keeps the frame.
			                	int i = (packedFields >> 2) & 0x7;
			                	currentFrame.disposalMethod = i;
			                	
			                	if( currentFrame.disposalMethod == 0 ) {
			                		currentFrame.disposalMethod = 1;
			                	}
			            
			                	currentFrame.hasTransparency = (packedFields & 0x1) != 0;
			                	
			                	// The delay is given in hundredths of a second, so 5 becomes 50
			                	// ms.
			                	currentFrame.delayMs = readShort() * 10;			                	
			                	currentFrame.transparentIndex = readByte();
			                	readByte(); //terminator
                			}
                        	break;
                    }
                    break;
                case 0x2c:
                { // image separator
                    // An image with no graphic control extension before it still gets a frame
                    // object, using default field values.
                    if (currentFrame == null) {
                        currentFrame = new GifFrame();
                    }
                    currentFrame.left = readShort();
                    currentFrame.top = readShort();
                    currentFrame.frameWidth = readShort();
                    currentFrame.frameHeight = readShort();

                    int packedFields = readByte();
                    this.hasLocalTable = (packedFields & 0x80) != 0;
                    // The low three bits n give 2^(n+1) local colors. For example, n = 2 gives 8.
                    this.localTableSize = (int) Math.pow(2, (packedFields & 0x07) + 1);

                    currentFrame.interlaced = (packedFields & 0x40) != 0;
                    // The local table must be read now so that the saved offset points at the
                    // image data that follows it.
                    currentFrame.localColorTable = this.hasLocalTable ? readColorTable(this.localTableSize) : null;

                    //Save this as the decoding position pointer
                    currentFrame.dataOffset = buffer.position();

                    //False decoding pass to find the end of the frame
                    readByte(); //codeSize (unused)
                    // The offset saved above points at the LZW code-size byte, which renderFrame
                    // reads back when it decodes.
                    skipBlocks();

                    if (!hasError()) {
                        frameCount++;
                        frames.add(currentFrame);
                    }
                    // Cleared so that the next image does not reuse this frame's control data.
                    currentFrame = null;
                }
                break;
                case 0x3b: // terminator
                    done = true;
                    break;
                default:
                    // Any other byte at block level is treated as a corrupt stream and ends the
                    // loop.
                    this.status = STATUS_ERROR;
            }
        }
    }

    /**
     * Scratch tables for LZW decoding. They are created on first use in renderFrame and reused for
     * every later frame.
     */
    private byte[] pixelStack;
    private byte[] colorIndices;
    private short[] prefixTable;
    private byte[] suffixTable;
    /**
     * A full-screen ARGB canvas that persists between renderFrame calls. The frame being drawn is
     * layered over what the previous call left in it.
     */
    private int[] canvasPixels;
    /**
     * Holds the screen as it was before the most recent render, which disposal method 3 restores.
     */
    private Bitmap savedBitmap;
    private int[] framePixels;

    /**
     * Renders frames[frameIndex] into frameBitmap. It first applies the previous frame's disposal
     * to the canvas, then LZW-decodes this frame's indices and maps them through activeColorTable
     * onto the canvas.
     */
    public void renderFrame(int frameIndex) {
        GifFrame frame = frames.get(frameIndex);
        GifFrame prevFrame = frameIndex - 1 >= 0 ? frames.get(frameIndex - 1) : null;

        //Decode into temp buffer (canvasPixels) and remap to local color table
        int[] dest = canvasPixels;
        if (prevFrame != null && prevFrame.disposalMethod > 0) {
            // Method 1 keeps the previous image, so the last rendered bitmap is copied back into
            // the canvas.
            if (prevFrame.disposalMethod == 1 && frameBitmap != null) {
                //Non disposal
                frameBitmap.getPixels(dest, 0, width, 0, 0, width, height);
            }
            if (prevFrame.disposalMethod == 2) {
                int c = !frame.hasTransparency ? backgroundColor : 0;
                // Method 2 clears the previous frame's rectangle to the background color, or to 0
                // if this frame has transparency. For example, with width 10, left 2, top 1 and
                // frameWidth 3, the first row fills indices 12, 13 and 14; n is stepped back once
                // so the pre-increment loop starts at n.
                for (int i = 0; i < prevFrame.frameHeight; ++i) {
                    int n = (prevFrame.top + i) * width + prevFrame.left;
                    int n2 = n + prevFrame.frameWidth;
                    n--;
                    while (++n < n2) {
                        dest[n] = c;
                    }
                }
            }
            // Method 3 restores the screen saved before the previous frame was drawn.
            if (prevFrame.disposalMethod == 3 && savedBitmap != null) {
                //Image should be restored to saved
                savedBitmap.getPixels(dest, 0, width, 0, 0, width, height);
            }
        }

        byte[] pixels = colorIndices;
        if (frame != null) {
            // Goes back to the code-size byte that readFrames recorded, so frames can be decoded
            // in any call order.
            buffer.position(frame.dataOffset);
        }

        // initialize the pixel array
        int frameW = (frame == null ? width : frame.frameWidth);
        int frameH = (frame == null ? height : frame.frameHeight);
        int size = frameW * frameH;
        if (pixels == null || pixels.length < size) {
            pixels = new byte[size]; // create new array if null or too small
        }
        if (prefixTable == null) {
            prefixTable = new short[MAX_STACK_SIZE];
        }
        if (suffixTable == null) {
            suffixTable = new byte[MAX_STACK_SIZE];
        }
        if (pixelStack == null) {
            pixelStack = new byte[MAX_STACK_SIZE + 1];
        }
        // initialize GIF data stream decoder
        int dataSize = readByte();
        // For code size 8, the clear code is 256, end-of-information is 257, the first free table
        // slot is 258 and codes start at 9 bits with mask 511.
        int clearCode = 1 << dataSize;
        int endOfInformation = clearCode + 1;
        int available = clearCode + 2;
        int oldCode = NULL_CODE;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int code;
        // Codes below the clear code stand for themselves, one pixel each.
        for (code = 0; code < clearCode; code++) {
            prefixTable[code] = 0;
            suffixTable[code] = (byte) code;
        }

        int datum, first, top, i;
        int bi, pi,bits, count;

        datum = bits = count = first = top = bi = pi = 0;

        // Each pass either adds input bits, decodes one code onto pixelStack, or pops one pixel.
        // The loop ends when the frame is full, the data runs out, or an end or invalid code
        // appears.
        while (pi < size) {
            if (top == 0) {
                if (bits < codeSize) {
                    // Load bytes until there are enough bits for a code
                    if (count == 0) {
                        // Read a new data block
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    //Creating the datum
                    datum += ((blockBuffer[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                // Get the next code
                code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // Interpret the code
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clearCode) {
                    // Reset decoder
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clearCode + 2;
                    oldCode = NULL_CODE;
                    continue;
                }
                // The first code after a clear has no prefix to extend, so it is output directly
                // and becomes the previous code.
                if (oldCode == NULL_CODE) {
                    pixelStack[top++] = suffixTable[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free slot is the case where the new string is the old
                // string plus its own first pixel. Here that first pixel is pushed and decoding
                // continues from oldCode.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows the prefix chain, pushing suffixes in reverse so that popping gives them
                // in pixel order.
                while (code > clearCode) {
                    pixelStack[top++] = suffixTable[code];
                    code = prefixTable[code];
                }
                first = (suffixTable[code]) & 0xff;
                // Add a new string to the string table
                if (available >= MAX_STACK_SIZE) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefixTable[available] = (short) oldCode;
                suffixTable[available] = (byte) first;
                available++;
                // When the next slot reaches the current code-width boundary, codes get one bit
                // wider. For example, available 512 with mask 511 gives codeSize 10 and mask 1023.
                if (((available & codeMask) == 0) && (available < MAX_STACK_SIZE)) {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }
            // Pop a pixel off the pixel stack
            top--;
            pixels[pi++] = pixelStack[top];
        }

        // Pixels that were not decoded, because the data ended or was invalid, are set to index 0.
        for (i = pi; i < size; i++) {
            pixels[i] = 0; // clear missing pixels
        }

        // interlace if necessary
        int y = 0;
        int iline = 0;
        int pass = 1;
        // number of lines before repeating
        int inc = 8;
        // Interlaced rows come in four passes: from row 0 every 8, from 4 every 8, from 2 every 4,
        // and from 1 every 2. For a 10-row frame the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        for (i = 0; i < frame.frameHeight; i++) {
            if (frame.interlaced) {
                if (iline >= frame.frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                y = iline;
                iline += inc;
            } else {
                y = i;
            }
            y += frame.top;
            // Rows below the screen and columns past its right edge are clipped.
            if (y < height) {
                int k = y * width;
                int dx = k + frame.left; // start of line in dest
                int dlim = dx + frame.frameWidth; // end of dest line
                if ((k + width) < dlim) {
                    dlim = k + width; // past dest edge
                }
                int sx = i * frame.frameWidth; // start of line in source
                // Map color and insert in destination.
                while (dx < dlim) {
                    int index = pixels[sx++] & 0xff;
                    int c = activeColorTable[index];
                    // Color entries equal to 0 are not written, so the canvas below shows through
                    // at those pixels.
                    if (c != 0) {
                        canvasPixels[dx] = c;
                    }
                    dx++;
                }
            }
        }
        // Before the new canvas is stored, the current frame bitmap is copied into savedBitmap,
        // which keeps the pre-render screen for the next frame's method 3.
        frameBitmap.getPixels(framePixels, 0, width, 0, 0, width, height);
        savedBitmap.setPixels(framePixels, 0, width, 0, 0, width, height);

        frameBitmap.setPixels(canvasPixels, 0, width, 0, 0, width, height);
    }

    /**
     * Must run first. It checks only the "GIF" signature prefix, reads the logical screen size and
     * flags, allocates all screen-sized buffers, and reads the global color table that follows
     * immediately in the stream.
     */
    public void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_ERROR;
            return;
        }

        // read logical screen descriptor
        width = readShort();
        height = readShort();
        int packed = readByte();

        //parse
        this.hasGlobalTable = (packed & 0x80) != 0;
        // 2 << n is the same as 2^(n+1), so n = 7 gives 256 entries and n = 0 gives 2.
        this.globalTableSize = 2 << (packed & 0x07); // size of global array
        this.backgroundIndex = readByte();
        //pixelAspectRatio
        this.pixelAspectRatio = readByte();
        if (hasError()) {
            return;
        }

        try {
            colorIndices = new byte[width * height];
            canvasPixels = new int[width * height];
            framePixels = new int[width * height];
            savedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError outOfMem) {
            // If memory runs out, the buffers and bitmaps are allocated at half size.
            colorIndices = new byte[width * height / 2];
            canvasPixels = new int[width * height / 2];
            framePixels = new int[width * height / 2];
            savedBitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.RGB_565);
            frameBitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.RGB_565);
        }

    	if (this.hasGlobalTable && !hasError()) {
            this.globalColorTable = readColorTable(this.globalTableSize);
            //Set the background color from the global color table
            this.backgroundColor = this.globalColorTable[backgroundIndex];
        }
    }

    /**
     * 12-bit LZW codes allow at most 4096 table entries.
     */
    private static final int MAX_STACK_SIZE = 4096;

    /**
     * Gif frame data container class.
     */
    public static final class GifFrame {
        // Control Data	
        int disposalMethod;
        int delayMs;
        /**
         * Points at the buffer position of the frame's LZW code-size byte.
         */
        int dataOffset;        
        
        // Graphics control extension
        public int transparentIndex;
        public boolean hasTransparency;
        // Image descriptor.
        int top, left, frameWidth, frameHeight;
        boolean interlaced;
        
        // local color table		
        public int[] localColorTable;

        private GifFrame() {}
    }

    private static final int NULL_CODE = -1;

    //Status codes
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_OK    = 0;
}
