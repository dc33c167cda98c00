/*
 * Encodes an AWT Image as BMP bytes into a shared in-memory buffer, which getBMPBytes later
 * drains. write grabs every pixel and builds a palette by linear search. It then picks a 1-, 4- or
 * 8-bit indexed layout by colour count, or 24-bit when more than 256 colours appear. The 4- and
 * 8-bit paths first try RLE compression and drop back to uncompressed rows if the output would
 * grow too large. Every path ends in writeBMPFile, which writes the headers, palette and pixel
 * data through the static out stream, so callers call write and then getBMPBytes before the next
 * write.
 */
package norritia.desktop;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BMPWriter {

    protected static final boolean STATUS_MESSAGES = false;
    protected static final int ROWS_GRABBED_AT_A_TIME = 75;
    protected static final int BI_RGB = 0;
    protected static final int BI_COMPRESSED_RLE8 = 1;
    protected static final int BI_COMPRESSED_RLE4 = 2;
    /**
     * Set afresh by each writeBMPFile call; writeInt and writeShort write through it, so they only
     * work during that call.
     */
    protected static DataOutputStream out;
    /**
     * Collects encoded bytes across writes until getBMPBytes reads and clears it; two writes
     * without a read leave two bitmaps back to back.
     */
    protected static ByteArrayOutputStream bos=new ByteArrayOutputStream();
    /**
     * Used only in the error text printed by writeBMPFile.
     */
    protected static String fileName = "None";
		/**
		 * Returns everything written since the last call and empties the buffer, so a second call
		 * straight after returns an empty array.
		 */
		public static byte[] getBMPBytes() {
			try{
			byte[] temp=bos.toByteArray();
					bos.reset();
					return temp;
				}catch(Exception ex){
					
				}
				return null;
		}

    /**
     * If pixel grabbing fails or is interrupted, a message is printed and nothing reaches bos.
     * Colour indexes are assigned in order of first appearance, scanning rows from the top, so the
     * top-left pixel gets index 0.
     */
    public static synchronized void write(Image image) {
  
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // One int per pixel in default RGB form, row-major, filled band by band below.
        int pixels[] = new int[height * width];
        byte indexedPixels[] = new byte[height * width];
        int colourMap[] = new int[256];
        int numColours = 0;
  
        // Grabs bands of up to 75 rows, each stored at offset y*width; a 200-row image uses bands
        // at rows 0, 75 and 150, the last one 50 rows tall.
        for(int y = 0; y < height; y += ROWS_GRABBED_AT_A_TIME) {
            PixelGrabber grabber =
                new PixelGrabber(image, 0, y, width,
                                 Math.min(ROWS_GRABBED_AT_A_TIME,
                                          height - y), pixels,
                                 y * width, width);
            try {
        
                if(!grabber.grabPixels()) {
                    System.out.println("BMPWriter Failed: Unable to get picture image");
                    return;
                }
                      
            } catch(InterruptedException e) {
                System.out.println("BMPWriter Failed: Unable to get picture image");
                return;
            }
        }
    
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                // Alpha is masked off, so colours that differ only in transparency share one
                // palette entry.
                int pixel = pixels[y * width + x] & 0x00FFFFFF;
                int match = 0;
        
                // Linear search of the colours seen so far; match ends equal to numColours when
                // the colour is new.
                while(match < numColours && pixel != colourMap[match])
                    match++;
        
                // more than 256 distinct colours: fall back to a true-colour bitmap
                if(match > 255) {
                    indexedPixels = null;
                
                    write24BitBMP(pixels, width, height);
                    return;
                }
        
                // Indexes 128 to 255 wrap to negative bytes but keep their bit pattern, which the
                // writers copy unchanged.
                indexedPixels[y * width + x] = (byte) match;
        
                // A new colour is appended at index numColours, which keeps the colourMap entries
                // unique.
                if(match == numColours)
                    colourMap[numColours++] = pixel;
            }
        }
		pixels = null;
		// For example, 2 colours give 1 bit per pixel, 3 to 16 give 4 bits and 17 to 256 give 8
		// bits; unused palette slots stay 0.
		if(numColours <= 2) 
		    write1BitBMP(indexedPixels,colourMap, width,height);
		else if(numColours <= 16) 
		    write4BitBMP(indexedPixels,colourMap, width,height);
		else
		    write8BitBMP(indexedPixels,colourMap, width,height);
    }

    protected static void write1BitBMP(byte pixels[],int colourMap[], int width, int height) {
        // Each row takes ceil(width/8) bytes padded to a multiple of 4; width 10 gives 2 data
        // bytes plus 2 padding bytes.
        int padding = (4 - ((width + 7) / 8) % 4) % 4;
        int imageSize = ((width + 7) / 8 + padding) * height;
        byte picture[] = new byte[imageSize];
        int ptr = 0;
    
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                // Rows are read from the bottom up because the BMP stores its bottom row first.
                int pixel = pixels [(height - 1 - y) * width + x];
                // The leftmost pixel goes in the high bit; OR works because the new array starts
                // at zero and 1-bit indexes are 0 or 1.
                picture[ptr] |= (pixel << (7 - (x % 8)));
        
                // Advances after every eighth pixel and after the last pixel of a row, so a partly
                // filled final byte is kept.
                if((x % 8) == 7 || x == width-1)
                    ptr++;
            }
	
            for(int cnt=0; cnt<padding; cnt++)
                picture[ptr++] = 0;
    	}
    
        // Always declares a 2-entry palette, even for a single-colour image.
        writeBMPFile(imageSize,2, width,height, 1, BI_RGB, colourMap,picture);
    }

    protected static synchronized void write24BitBMP(int pixels[], int width, int height) {
        // Width 5 gives 15 colour bytes and 1 padding byte per row.
        int padding = (4 - ((width * 3) % 4)) % 4;
        int imageSize = (width * 3 + padding) * height;
        byte picture[] = new byte[imageSize];
        int ptr = 0;
  
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int pixel = pixels [(height - 1 - y) * width + x];
                // Bytes go out blue, green, red, taken from the low to the high bytes of the
                // 0xRRGGBB int.
                picture[ptr++] = (byte)((pixel ) &  0xff);
                picture[ptr++] = (byte)((pixel >> 8) & 0xff);
                picture[ptr++] = (byte)((pixel >> 16) & 0xff);
            }
	
            for(int cnt=0; cnt<padding; cnt++)
                picture[ptr++] = 0;
        }
  
        writeBMPFile(imageSize,0, width,height, 24, BI_RGB, null,picture);
    }

    protected static void write4BitBMP(byte pixels[],int colourMap[],  int width, int height) {
        // The first pixel of each pair goes in the high nibble and the second in the low nibble.
        int bitShift[] = { 4, 0 };
        // A row is ceil(width/2) bytes padded to 4; width 7 gives 4 bytes and no padding, and
        // width 9 gives 5 bytes plus 3.
        int padding = (4 - ((width + 1) / 2) % 4) % 4;
        int imageSize = ((width + 1) / 2 + padding) * height;
        byte picture[] = new byte[imageSize];
        int ptr = 0;
    
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int pixel = pixels [(height - 1 - y) * width + x];
                picture[ptr] |= (pixel << bitShift[x % 2]);
        
                if((x % 2) == 1 || x == width-1)
                    ptr++;
            }
		
            for(int cnt = 0; cnt < padding; cnt++)
                picture[ptr++] = 0;
        }
    
        // Same size as the raw image; the ptr2 + 300 checks below fall back to raw data before
        // this buffer could overflow.
        byte compressed[] = new byte[imageSize];
    
        // Stride of one raw row including padding, used to find row y in picture.
        int byteWidth = (width + 1) / 2 + padding;
        int ptr2 = 0;
    
        for(int y = 0; y < height; y++) {
            int x = 0;	
        
            while(x < (width + 1) / 2) {
                int startX = x;
                boolean foundIdenticals = false;
		
                // Scans bytes (pixel pairs) for three equal bytes in a row, which start a repeat
                // run; the bytes before it become an absolute run. The search stops 4 bytes short
                // of the row end.
                while(!foundIdenticals && x < ((width + 1) / 2 - 4)) {
                    int loc = y * byteWidth + x;
			
                    if(picture[loc] == picture[loc + 1] &&
                       picture[loc + 1] == picture[loc + 2]) {
                        foundIdenticals = true;
                     			
                        break;
                    }
			
                    x++;
                }	
		
                // No repeat was found, so the rest of the row is treated as literal data.
                if(!foundIdenticals)
                    x = (width + 1) / 2;
		
                // absolute runs; write uncompressed if the RLE data would not fit
                while(x - startX > 2) {			
                    // The 300-byte margin covers the largest single run written here (2 + 127 + 1
                    // bytes) plus the end-of-line and end-of-bitmap markers, so checking once per
                    // run is enough.
                    if(ptr2 + 300 > imageSize) {
                        // Falls back to the raw bottom-up rows as an uncompressed 4-bit bitmap;
                        // whatever is already in compressed is discarded.
                        writeBMPFile(imageSize,16, width, height, 4, BI_RGB, colourMap,picture);				
                        return;
                    }
			
                    // Chunks of at most 127 bytes, i.e. 254 pixels, because the count byte holds
                    // pixels.
                    int size = Math.min(x - startX, 127);
			
                    // Escape 0 plus a pixel count marks an absolute run; 5 bytes become 0, 10, the
                    // 5 bytes, then a pad byte.
                    compressed[ptr2++] = 0;
                    compressed[ptr2++] = (byte) (size * 2);

                    int picPtr = y * byteWidth + startX;
                    for(int cnt = 0; cnt < size; cnt++)
                        compressed[ptr2++] = picture[picPtr + cnt];
			                   
                    // An absolute run must end on a 16-bit boundary, so an odd byte count gets one
                    // pad byte.
                    if(size % 2 == 1)
                        compressed[ptr2++] = 0;
            
                    // Stops when 1 or 2 bytes remain; those are left for the encoded-run code
                    // below.
                    startX += size;
                }
		
                // Resumes at the first byte not yet written, which is either the found repeat or
                // up to 2 leftover bytes.
                x = startX;		
		
                if(x == (width + 1) / 2) 
                    break;
		
                // Encoded run: counts how many following bytes equal this one.
                byte pixel = picture[y * byteWidth + x];
		
                boolean identical = true;	
                x++;
			
                while(identical && x < (width + 1) / 2) {
                    if(picture[(y * byteWidth) + x] != pixel) {
                        identical = false;
                        break;
                    }
			
                    x++;
                }
		
                // Repeating a whole byte reproduces its two nibbles alternately, which is how RLE4
                // encoded runs expand. For example, 4 equal bytes give count 8 and that byte;
                // longer runs are split into 127-byte pieces.
                while(x != startX) {
                    if(ptr2 + 300 > imageSize) {
                        writeBMPFile(imageSize,16,width, height, 4, BI_RGB, colourMap,picture);				
                        return;
                    }
			
                    int size = Math.min(x - startX, 127);
			
                    compressed[ptr2++] = (byte) (size * 2);
                    compressed[ptr2++] = pixel;
			
                    startX += size;
                }			
            }
		
            // End-of-line marker.
            compressed[ptr2++] = 0;
            compressed[ptr2++] = 0;
        }
	    
        // End-of-bitmap marker; the file gets ptr2 bytes of pixel data marked as RLE4.
        compressed[ptr2++] = 0;
        compressed[ptr2++] = 1;
	    	
        writeBMPFile(ptr2,16,width, height, 4, BI_COMPRESSED_RLE4, colourMap,compressed);
	   	
    }

    protected static void write8BitBMP(byte pixels[],int colourMap[],  int width, int height) {
		// An 8-bit row is width bytes padded to 4; width 6 gives 2 padding bytes.
		int padding = (4 - width % 4) % 4;
		int imageSize = (width + padding) * height;
		byte picture[] = new byte[imageSize];
		int ptr = 0;
	
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++)
				picture[ptr++] |= pixels [(height - 1 - y) * width + x];
		
			for(int cnt=0; cnt<padding; cnt++)
				picture[ptr++] = 0;
		}
	
		byte compressed[] = new byte[imageSize];
		int byteWidth = width + padding;
		int ptr2 = 0;
	
		for(int y = 0; y < height; y++) {
			int x = 0;	
		
			while(x < width) {
				int startX = x;
				boolean foundIdenticals = false;
			
				// Same search as the 4-bit path but per pixel, stopping 4 pixels short of the row
				// end.
				while(!foundIdenticals && x < (width-4)) {
					int loc = y * byteWidth + x;
				
					if(picture[loc] == picture[loc + 1] &&
					   picture[loc + 1] == picture[loc + 2]) {
						foundIdenticals = true;
						break;
					}
					
					x++;
				}	
			
				if(!foundIdenticals)
					x = width;
			
				// absolute runs; write uncompressed if the RLE data would not fit
				while(x - startX > 2) {			
					// The largest write here is 2 + 255 + 1 bytes plus 4 bytes of markers, which
					// fits within the 300-byte margin.
					if(ptr2 + 300 > imageSize) {
						writeBMPFile(imageSize,256,width, height, 8, BI_RGB, colourMap,picture);				
						return;
					}
				
					// Both absolute and encoded runs hold up to 255 pixels in the count byte.
					int size = Math.min(x - startX, 255);
				
					compressed[ptr2++] = 0;
					compressed[ptr2++] = (byte) size;
				
					int picPtr = y * byteWidth + startX;
					for(int cnt = 0; cnt < size; cnt++)
						compressed[ptr2++] = picture[picPtr + cnt];
				
					if(size % 2 == 1)
						compressed[ptr2++]= 0;
						
					startX += size;
				}
			
				x = startX;		
			
				if(x == width) 
					break;
			
				byte pixel = picture[y * byteWidth + x];
			
				boolean identical = true;	
				x++;
				
				while(identical && x < width) {
					if(picture[(y * byteWidth) + x] != pixel) {
						identical = false;
						break;
					}
				
					x++;
				}
			
				while(x != startX) {
					if(ptr2 + 300 > imageSize) {
						writeBMPFile(imageSize,256,width, height, 8, BI_RGB, colourMap,picture);				
						return;
					}
				
					int size = Math.min(x - startX, 255);
				
					// Encoded run: the count, then the index; 300 equal pixels become 255,p and
					// then 45,p.
					compressed[ptr2++] = (byte) size;
					compressed[ptr2++] = pixel;
				
					startX += size;
				}			
			}
		
			compressed[ptr2++] = 0;
			compressed[ptr2++] = 0;
		}
	    
		// End-of-bitmap marker; the file gets ptr2 bytes marked as RLE8.
		compressed[ptr2++] = 0;
		compressed[ptr2++] = 1;
		
		writeBMPFile(ptr2,256,width, height, 8, BI_COMPRESSED_RLE8, colourMap,compressed);
	}

    /**
     * Appends a full BMP to bos: a 14-byte file header, a 40-byte info header, 4 bytes per palette
     * entry, then imageSize bytes of picture. For compressed output, imageSize is ptr2, the RLE
     * data length, not the array length.
     */
    protected static void writeBMPFile(int imageSize,int nColoursInPalette, int width, int height, int bitsPerPixel, int compression, int colourMap[],byte picture[]) {
        try {
            // A new wrapper around the shared bos for each bitmap; closing it later leaves bos
            // usable, since closing a ByteArrayOutputStream has no effect.
            out = new DataOutputStream(bos);
        } catch(Exception e) {
            System.out.println("BMPWriter Failed");
            return;
        }

        try {

            // Written low byte first, which gives the BMP signature BM.
            writeShort(0x4D42);   
            // Total file size; 1000 bytes of 8-bit data give 1000 + 14 + 40 + 1024 = 2078.
            writeInt(imageSize + 14 + 40 + nColoursInPalette * 4);
            writeShort(0);         
            writeShort(0);        
            // Offset from the file start to the pixel data, just past the palette.
            writeInt(14 + 40 + nColoursInPalette * 4);
			// Size of the info header.
			writeInt(40);
          
            writeInt(width);
            // A positive height marks bottom-up row order, matching how the writers fill picture.
            writeInt(height);
            writeShort(1);        
            writeShort(bitsPerPixel);
           
            // 0 for raw rows, 1 for RLE8 and 2 for RLE4, as the BI_ constants define.
            writeInt(compression);
            writeInt( imageSize );
			
            writeInt(2835);         // hres
           
            writeInt(2835);        // vres
           
            // Colours used and colours important are both set to the palette size.
            writeInt(nColoursInPalette);
            writeInt(nColoursInPalette);
           
            for(int colours = 0; colours < nColoursInPalette; colours++) {
                int colour = colourMap[colours];
                
                // Each palette entry is blue, green, red, then a zero byte.
                out.writeByte((colour     ) & 0xFF);
                out.writeByte((colour >> 8) & 0xFF);
                out.writeByte((colour >> 16) & 0xFF);
                out.writeByte(0);
            }
          
            // Writes only the first imageSize bytes, so the larger compressed array is cut to the
            // RLE data length.
            out.write(picture,0,imageSize);
            
            out.close();
            out = null;
           
        } catch(IOException e) {
            System.out.println("BMPWriter Failed: An error occurred while"
                                              + "writing to \"" + fileName + "\"");
        } finally {
            // Closes the stream if an exception skipped the close above.
            if(out != null)
                try { out.close();out=null;} catch(IOException e) { }
        }
    }

      /**
       * Writes little-endian, as BMP needs; DataOutputStream.writeInt would write big-endian.
       */
      protected static void writeInt(int number) throws IOException {
      	  out.writeByte((number) & 0xFF);
      	  out.writeByte((number >> 8) & 0xFF);
          out.writeByte((number >> 16) & 0xFF);
          out.writeByte((number >> 24) & 0xFF);
      }

    /**
     * Little-endian 16-bit value through the same out stream.
     */
    protected static void writeShort(int number) throws IOException {
        out.writeByte((number) & 0xFF);
        out.writeByte((number >> 8) & 0xFF);
    }
}
