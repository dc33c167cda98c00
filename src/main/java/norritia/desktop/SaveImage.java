/*
 * Decodes a stored pen-signature record and renders its strokes as BMP, GIF, JPEG or PNG bytes.
 * The record is an 87-byte header followed by a content block: a primary point trace, an optional
 * 16-byte ID, a backspace-separated text section and, optionally, an extended trace that may carry
 * device extents. Each public get*ImageBytes method splits the input into header and content. It
 * calls readHeader and then readContent, which parses the text and fills a point vector through
 * bytesToArray or bytesToArrayEx. It then picks drawSign, drawSignEx or drawSignEx1 from flags
 * that parsing set, and finally encodes the canvas. Parsing and drawing share instance fields
 * (point vectors, extents, flags, prevPoint, lastFlag, isPNG), so each conversion overwrites the
 * state the previous one left. The drawing settings changed by the public setters persist across
 * calls.
 */
package norritia.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

//This class renders stored signature data into image bytes
//using respective formats.


public class SaveImage
{
    ////////////////////////// Signature data starts here. ////////////////

    private byte m_penWidth;        // Read from file.
    /**
     * Built by readHeader from header bytes 1 to 3 as an opaque RGB value. Every stroke is drawn
     * in this colour.
     */
    private Color m_signColor;      // Read from file.
    private String m_signerName;   // Read from file.
    //Read from file.Data type Unique ID
    private String m_SignerUID;
    private String m_signerRemarks; // Read from file.
    private double m_SignDate;      // Read from file.
    /**
     * Built from header bytes 5 and 6, where a high byte above 128 marks a negative value.
     */
    private short  m_signLocale;    // Read from file.
    /**
     * Starts as the little-endian value of header bytes 7 and 8. bytesToArray then raises it to
     * the largest x of the primary trace, so drawSign's fit covers every point.
     */
    private short  m_signWidth;     // Maximum Signcx from file during reconstruction.
    /**
     * Starts from header byte 9 alone. bytesToArray raises it to the largest y of the primary
     * trace.
     */
    private short  m_signHeight;    // Signcy from file.
    private byte  m_key1;
    private byte  m_key2;
    private String m_Data1;

    private byte []  m_checksum;
    private byte    m_CheckSumVersion;
    /**
     * Set to true once either trace decoder has filled its point vector.
     */
    private boolean m_isSigned; // indicate whether signature data has been read or not.
    private Image backGround;
    /**
     * Header byte 86. Its bits select the field widths that bytesToArray uses when it decodes the
     * primary trace.
     */
    private byte Trace_Info;

    /**
     * When this bit is set in Trace_Info, each primary x takes one byte; when it is clear, x takes
     * two little-endian bytes.
     */
    private static final int WIDTH_IS_BYTE = 1;
    /**
     * When this bit is set in Trace_Info, each primary time field takes two bytes; when it is
     * clear, it takes four.
     */
    private static final byte TIME_IS_SHORT = 2;

    /**
     * Number of whole records that fit in the STSize+1 trace bytes. Trailing bytes that do not
     * fill a record are ignored.
     */
    private short   m_NoOfPoints; // Read from file.
    private Vector signPoints;    // Vector of TracePoint objects. Reconstructed from file.
    private byte [] rawBytes;
    private int TrcSize;
    /**
     * Little-endian int from header bytes 82 to 85. The primary trace occupies STSize+1 bytes at
     * the start of the content, and a value of zero or less makes readContent parse nothing.
     */
    private int STSize;
    private String m_signerDesignation;
    private String m_signerOrganisation;
    private String m_signerAddress;
    private String m_signPassword;
    private String m_version;
    private String m_deviceinfo;
    private String m_Footer;
    private String m_Tag1;
    private String m_Tag2;
    private String m_Data2;
	/**
	 * Hex text of the 16 bytes that follow the primary trace. It is read only when the first of
	 * those bytes is non-zero.
	 */
	String m_managerUID;
    /**
     * Bits of Trace_InfoEx, one per field of an extended point record. A set bit means that field
     * takes one byte (two for time). A clear bit means x and y take two bytes, time takes four,
     * and pressure and sequence number take four each.
     */
    private static final int X_IS_BYTE =1;
    private static final int Y_IS_BYTE =2;
    private static final int TIME_IS_WORD =4;
    private static final int PRESSURE_IS_BYTE =8;
    private static final int SEQNUM_IS_BYTE =16;

    /**
     * Full-scale device coordinates from the extended trace header. drawSignEx and drawSignEx1
     * divide by them, so a zero value makes their integer division throw.
     */
    private int MaxX;
    private int MaxY;
    /**
     * Base values from the extended trace header. Each stored point field is an offset that
     * bytesToArrayEx adds to its matching minimum.
     */
    private int MinX;
    private int MinY;
    private int MinTime;
    private int MinPressure;
    private int MinSequenceNo;

    
    /**
     * Flag byte at offset 36 of the extended trace, tested against the X_IS_BYTE through
     * SEQNUM_IS_BYTE bits.
     */
    byte Trace_InfoEx;
    /**
     * Position of the ASCII marker EXTPOINTS within the text section, or -1 when the marker is
     * absent.
     */
    int index_extpoints;
    /**
     * When true, the render methods draw signPointsEx with drawSignEx or drawSignEx1 instead of
     * drawing the primary trace.
     */
    boolean extpoints_exist=false;

    private short m_NoOfPointsEx;
    private Vector signPointsEx;

    /**
     * Position of the DEVEXTENTS marker within the bytes that follow the extended points. When
     * this is not negative, device extents are read and drawSignEx1 is used.
     */
    int index_devextpoints;
    boolean devextpoints_exist=false;

    /**
     * Physical device size, read by readDeviceExtents as two little-endian doubles. drawSignEx1
     * compares them with the canvas size in inches, so they are taken in that same unit.
     */
    double dev_physicalX;
    double dev_physicalY;

    
    /**
     * Read by drawLine: true turns antialiasing off, false turns it on. getPngImageBytes and
     * getBMPImageBytes set it to true; the other render methods set it to false.
     */
    private boolean isPNG = false;

        /**
         * Stroke width in pixels for every segment and dot. It can be changed with
         * setSignImageThickness.
         */
        private byte signImageThickness = 2;
        private static final byte key[]={'P',0,'L',0,'A',0,'C',0,'E',0,'H',0,'O',0,'L',0,'D',0,'E',0,'R',0};

    /**
     * Point handled just before the current one. The draw loops update it after each point so the
     * next pen-down point can join to it.
     */
    private TracePoint prevPoint;
    /**
     * True when the next pen-down point starts a new stroke, which is then drawn as a single dot.
     * Each draw method sets it to true before and after its loop.
     */
    private boolean lastFlag;

        
    /////////////////////////// Signature data ends here. ////////////////

        private boolean m_EnableWhiteSpaceRemoval = true;
        /**
         * Upper limit on enlargement in drawSignEx1 when whitespace removal is on.
         * setMaxEnlargementFactor keeps it within 1.0 to 2.0.
         */
        private float m_MaxEnlargementFactor = 1.25f;     //   1.0 <=  1.25 <= 2.0
        /**
         * When false, drawSignEx1 lets a cropped signature grow by any factor that still fits the
         * canvas.
         */
        private boolean m_EnableMaxEnlargementFactor=true;
                                

            /**
             * Total length of the last input array. readContent uses it to size the text section.
             */
            int dataLength;
        /**
         * Raw bytes of the optional 16-byte ID, kept by readUID alongside their hex text.
         */
        byte uid[];
        

   /**
    * Nothing is parsed here. Fields keep their declared defaults until a get*ImageBytes call fills
    * them.
    */
   public SaveImage()
    {
          
}


    /**
     * Fits the primary trace into a w by h canvas with one uniform scale. The usable size is the
     * canvas less 3 pixels, and the content is padded by four pen widths. Example: signWidth 400,
     * signHeight 100, penWidth 2 on a 203 by 103 canvas gives wRatio 408/200 = 2.04 and hRatio
     * 108/100 = 1.08. The scale is 1/2.04 ≈ 0.49, hOffset is (int)(100 - 49.02)/2 = 25 to centre
     * vertically, and wOffset is (int)(1.96)+4 = 5.
     */
    private synchronized void drawSign(Graphics g,int w,int h)
    {        
                Rectangle rng = new Rectangle(w,h);
                
        if ( signPoints.size() > 0)             {
            
        float scaleValue = 1;
        int wOffset = 0, hOffset = 0;
        // Each ratio is the padded content extent over the usable pixels. The larger ratio is the
        // axis that limits the scale.
        float wRatio = (float) (m_signWidth + 4 * m_penWidth) / (rng.width - 3);
        float hRatio = (float) (m_signHeight + 4 * m_penWidth) / (rng.height - 3);

        // The other axis gets the centring offset, while the limiting axis gets only a small fixed
        // inset of two scaled pen widths plus 4.
        if (hRatio > wRatio)                    {
          scaleValue = 1 / hRatio;
          wOffset = (int) (rng.width - 3 - (m_signWidth * scaleValue)) / 2;
          hOffset = (int) (2 * m_penWidth * scaleValue) + 4;
        }
        else {
          scaleValue = 1 / wRatio;
          hOffset = (int) (rng.height - 3 - (m_signHeight * scaleValue)) / 2;
          wOffset = (int) (2 * m_penWidth * scaleValue) + 4;
        }

        // A reset so that the first pen-down point is drawn as a dot rather than joined to a point
        // left from an earlier render.
        lastFlag = true;
        TracePoint tempPoint = (TracePoint) signPoints.elementAt(0);
        for (int i = 1; i < signPoints.size(); i++)                             {                               
          tempPoint = (TracePoint) signPoints.elementAt(i);
          //this is the function which actaully draws per point.
          putPoint( tempPoint,g, scaleValue, wOffset, hOffset);
          // Must follow putPoint, which draws from prevPoint to the current point.
          prevPoint = tempPoint;
        }
        } 
                
        // Leaves the flag set for the next render on this instance.
        lastFlag = true;
    }
    
    
        /**
         * Stretches the extended trace over the whole canvas, with each axis scaled on its own
         * from 0..MaxX and 0..MaxY. The canvas shape therefore sets the aspect ratio. Example:
         * MaxX 10000, width 400 and x 2500 give 2500*400/10000 = 100.
         */
        private synchronized void drawSignEx(Graphics g,int w,int h)
        {        
        Rectangle rng = new Rectangle(w,h);    
        if ( signPointsEx.size() > 0)
        {
          
           lastFlag = true;
           TracePoint tempPoint = (TracePoint) signPointsEx.elementAt(0);

           for (int i = 1; i < signPointsEx.size(); i++)                  {
                    
                tempPoint = (TracePoint) signPointsEx.elementAt(i);
                // mouseStatus true means the pen is down. A pen-up point draws nothing and makes
                // the next pen-down point begin a new stroke.
                if (tempPoint.mouseStatus)
                {
                    // The first point of a stroke is drawn as a zero-length line, which the round
                    // cap in drawLine renders as a dot.
                    if (lastFlag)
                    {
                            g.setColor(m_signColor);
                                // The product is formed in int before the division, so a
                                // coordinate times the canvas size must stay within int range.
                                int xone = (tempPoint.x * (rng.width) / MaxX);
                                int yone = (tempPoint.y * (rng.height) / MaxY);
                                int xtwo = (tempPoint.x * (rng.width) / MaxX);
                                int ytwo = (tempPoint.y * (rng.height) / MaxY);
                            drawLine(xone,yone,xtwo,ytwo,g);
                        lastFlag = false;
                    }
                    else
                    {
                            g.setColor(m_signColor);
                            int xone = (prevPoint.x * (rng.width) / MaxX);
                            int yone = (prevPoint.y * (rng.height) / MaxY);
                            int xtwo = (tempPoint.x * (rng.width) / MaxX);
                            int ytwo = (tempPoint.y * (rng.height) / MaxY);
                            drawLine(xone,yone,xtwo,ytwo,g);
                    }
                }
                else
                    lastFlag = true;
                // Updated for pen-up points as well, but a pen-up point sets lastFlag, so no
                // segment is drawn from it.
                prevPoint = tempPoint;
             }
        }    
            
        lastFlag = true;
    }
    
     /**
      * Draws the extended trace using the device's physical extents, in one of two modes. With
      * whitespace removal off, the whole device area is fitted to the canvas with its aspect ratio
      * kept and anchored at the top left. With it on, the view is cropped to the points' bounding
      * box, sized in inches using the screen DPI, limited in enlargement, shrunk to 95% and
      * centred. Coordinates are rounded half away from zero in both modes.
      */
     private void drawSignEx1(Graphics g,int w,int h)
        {
        Rectangle rng = new Rectangle(w,h);

        // The screen resolution from the default toolkit converts canvas pixels to inches. The
        // cropped layout therefore depends on the display of the machine doing the rendering.
        Toolkit tk=Toolkit.getDefaultToolkit();
             int dpi=tk.getScreenResolution();
             double xLengthPx=rng.getWidth( );
             double yLengthPx=rng.getHeight( );
             double xLengthInInches=(xLengthPx/dpi);
             double yLengthInInches=(yLengthPx/dpi);

             // The else branch below handles the cropped mode, which is the default.
             if(m_EnableWhiteSpaceRemoval==false)
             {
               
              if(signPointsEx.size() > 0)
               {
                 lastFlag = true;
                 double WidthRatio=0.0;
                 double HeightRatio=0.0;
                 double PCMaxXY=0.0;
                 // Pixels per physical device unit on each axis. Example: a 400 by 200 canvas and
                 // a 4 by 3 device give 100 and about 66.7.
                 WidthRatio = (rng.width/dev_physicalX);
                 HeightRatio = (rng.height/dev_physicalY);

                  // The smaller ratio is used for both axes, so the whole device area fits. In the
                  // example that is about 66.7, and the width then uses only 267 of the 400
                  // pixels.
                  if(HeightRatio > WidthRatio)
                  { PCMaxXY=WidthRatio;}
                  else
                  { PCMaxXY=HeightRatio;}

                 TracePoint tempPoint = (TracePoint) signPointsEx.elementAt(0);
                 for (int i = 1; i < signPointsEx.size(); i++)
                    {
                         tempPoint = (TracePoint) signPointsEx.elementAt(i);
                         if (tempPoint.mouseStatus)
                         {
                            if (lastFlag)
                            {
                              g.setColor(m_signColor);
                                  // A point's fraction of the device range, times the physical
                                  // size, times pixels per unit. Example: MaxX 1000, dev_physicalX
                                  // 4, ratio 50 and x 250 give 4*250/1000*50 = 50 pixels.
                                  double xone = (dev_physicalX*tempPoint.x/MaxX);
                                  xone=xone * PCMaxXY;
                                  double yone = (dev_physicalY*tempPoint.y/MaxY);
                                  yone=yone * PCMaxXY;
                                  double xtwo = (dev_physicalX*tempPoint.x/MaxX);
                                  xtwo= xtwo* PCMaxXY;
                                  double ytwo = dev_physicalY*tempPoint.y/MaxY;
                                  ytwo=ytwo * PCMaxXY;
                                  boolean rounding=true;
                                  int Px1=0;
                                  int Py1=0;
                                  int Px2=0;
                                  int Py2=0;
                              if(rounding)
                              {
                                    // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes
                                    // -3.
                                    if(xone>=0)
                                      { Px1=(int)(xone+0.5); }
                                    else
                                    { Px1=(int)(xone-0.5); }

                                    if(yone>=0)
                                    { Py1=(int)(yone+0.5);}
                                    else
                                    { Py1=(int)(yone-0.5);}
                                      // Start and end are the same so that this stroke start is
                                      // drawn as a dot.
                                      Px2=Px1;
                                      Py2=Py1;
                              }
                              else
                              {
                                       Px1=(int)xone;
                                       Px2=(int)xone;
                                       Py1=(int)yone;
                                       Py2=(int)yone;
                               }
                            drawLine(Px1,Py1,Px2,Py2,g);
                            lastFlag = false;
                         }
                         else
                          {
                            g.setColor(m_signColor);
                            // A segment joins the previous point to the current point, with both
                            // ends mapped and rounded the same way.
                            double xone = dev_physicalX * prevPoint.x/MaxX;
                                   xone=xone * PCMaxXY;
                            double yone = dev_physicalY * prevPoint.y/MaxY;
                                yone=yone * PCMaxXY;
                            double xtwo = dev_physicalX * tempPoint.x/MaxX;
                                xtwo= xtwo* PCMaxXY;
                            double ytwo = dev_physicalY* tempPoint.y/MaxY;
                                ytwo=ytwo * PCMaxXY;
                            boolean rounding=true;
                            int Px1=0;
                            int Py1=0;
                            int Px2=0;
                            int Py2=0;
                            if(rounding)
                            {
                                 if(xone >=0)
                                  { Px1=(int)(xone+0.5); }
                                 else
                                  { Px1=(int)(xone-0.5); }

                                 if(yone>=0)
                                  { Py1=(int)(yone+0.5);}
                                else
                                 { Py1=(int)(yone-0.5);}

                                if(xtwo >=0)
                                 {Px2=(int)(xtwo+0.5); }
                                else
                                 {Px2=(int)(xtwo-0.5);}
                               if(ytwo>=0)
                                { Py2=(int)(ytwo+0.5);}
                               else
                                { Py2=(int)(ytwo-0.5);}
                             }
                         else
                         { 
                                 Px1=(int)xone;
                                 Px2=(int)xtwo;
                                 Py1=(int)yone;
                                 Py2=(int)ytwo; 
                         }
                         drawLine(Px1,Py1,Px2,Py2,g);
                        }
                }
              else
                lastFlag = true;
              prevPoint = tempPoint;
            }
         }
         // Reset for the next render. Every path through this method leaves lastFlag true.
         lastFlag = true;
      }
      else
      {
              // Cropped mode, in which margins around the written area are removed before the
              // signature is fitted.
              if (signPointsEx.size() > 0)
              {
                      lastFlag = true;
                      // The bounding box starts from 0 and 99999, so it is exact only while
                      // coordinates lie in that range.
                      int LocalMaxX=0;
                      int LocalMaxY=0;
                      int LocalMinX=99999;
                      int LocalMinY=99999;

                      TracePoint tempPoint;
                      // Starts at index 1, the same as the draw loops. Element 0 affects neither
                      // the box nor the output.
                      for (int i = 1; i < signPointsEx.size(); i++)
                      {
                              tempPoint = (TracePoint) signPointsEx.elementAt(i);
                              if(tempPoint.x <LocalMinX)
                                      LocalMinX=tempPoint.x;

                              if(tempPoint.y <LocalMinY)
                                      LocalMinY=tempPoint.y;

                              if(tempPoint.x >LocalMaxX)
                              LocalMaxX=tempPoint.x;

                              if(tempPoint.y >LocalMaxY)
                              LocalMaxY=tempPoint.y;
                      }

                      // Copies each point shifted by the box minimum, so the box's top-left corner
                      // becomes 0,0. Pen state, time, pressure and sequence number are carried
                      // over unchanged.
                      Vector tempPoints=new Vector(signPointsEx.size());
                           for (int i = 1; i < signPointsEx.size(); i++)
                           {
                                tempPoint = (TracePoint) signPointsEx.elementAt(i);
                                int x=tempPoint.x-LocalMinX;
                                int y=tempPoint.y-LocalMinY;
                                Point crrPoint=new Point(x,y);
                                TracePoint currTracePoint = new TracePoint(crrPoint,tempPoint.mouseStatus, tempPoint.timer, tempPoint.Pressure, tempPoint.SequenceNo);
                                tempPoints.add(currTracePoint);
                            }

                           // The extent is inclusive: x from 100 to 299 gives sizeX 200.
                           int sizeX=LocalMaxX-LocalMinX+1;
                           int sizeY=LocalMaxY-LocalMinY+1;

                            double DeviceX1=0.0;
                            double DeviceY1=0.0;

                            // Physical size of the bounding box, in the same unit as dev_physicalX
                            // and dev_physicalY.
                            DeviceX1=(sizeX*dev_physicalX)/MaxX;
                            DeviceY1=(sizeY*dev_physicalY)/MaxY;

                            double xScale=0.0;
                            double yScale=0.0;
                            double scale=0.0;

                            // How many times the box fits the canvas on each axis; the smaller
                            // factor is kept. Example at 96 dpi: a 400 by 200 canvas is 4.167 by
                            // 2.083 in. A 2 by 0.5 in box gives xScale 2.083 and yScale 4.167, so
                            // the scale is 2.083.
                            xScale=xLengthInInches/DeviceX1;
                            yScale=yLengthInInches/DeviceY1;

                            scale=xScale;
                            if(xScale>yScale)
                                    scale=yScale;

                            // Only enlargement is limited; a scale of 1.0 or less is never raised.
                            // Continuing the example, 2.083 is cut to the default 1.25.
                            if(scale>1.0 && m_EnableMaxEnlargementFactor)
                            {
                              if(!(m_MaxEnlargementFactor>scale))
                              scale=m_MaxEnlargementFactor;
                            }
                            // Keeps a 5% margin. The example scale becomes 1.1875.
                            scale=0.95*scale;

                            double xOffset=0.0;
                            double yOffset=0.0;

                            // Centring offsets, converted to pixels. Example: (4.167 - 2*1.1875)/2
                            // = 0.896 in, or 86 px; (2.083 - 0.5*1.1875)/2 = 0.745 in, or 71.5 px.
                            xOffset=(xLengthInInches - (DeviceX1*scale))/2.0;
                            xOffset=xOffset*dpi;
                            yOffset=(yLengthInInches - (DeviceY1*scale))/2.0;
                            yOffset=yOffset*dpi;

                           for (int i = 0; i < tempPoints.size(); i++)
                           {
                                tempPoint = (TracePoint) tempPoints.elementAt(i);
                                if (tempPoint.mouseStatus)
                                {
                                        if (lastFlag)
                                        {
                                                g.setColor(m_signColor);
                                                // The point's fraction of the box, times the scaled
                                                // physical box size, gives inches; multiplying by
                                                // dpi gives pixels.
                                                double xone = (tempPoint.x * DeviceX1*scale/sizeX);
                                                xone=xone*dpi;
                                                double yone = (tempPoint.y * DeviceY1*scale/sizeY);
                                                yone=yone*dpi;
                                                double xtwo = (tempPoint.x * DeviceX1*scale/sizeX);
                                                xtwo=xtwo*dpi;
                                                double ytwo = (tempPoint.y * DeviceY1*scale/sizeY);
                                                ytwo=ytwo*dpi;
                                                xone+=xOffset;
                                                yone+=yOffset;
                                                xtwo+=xOffset;
                                                ytwo+=yOffset;
                                                boolean rounding=true;

                                                int Px1=0;
                                                int Py1=0;
                                                int Px2=0;
                                                int Py2=0;
                                                if(rounding)
                                                {
                                                        if(xone>=0)
                                                        {Px1=(int)(xone+0.5);}
                                                        else
                                                        {Px1=(int)(xone-0.5);}

                                                        if(yone>=0)
                                                        {Py1=(int)(yone+0.5);}
                                                        else
                                                        {Py1=(int)(yone-0.5);}

                                                        Px2=Px1;
                                                        Py2=Py1;
                                                }
                                                else
                                                {
                                                       Px1=(int)xone;
                                                       Px2=(int)xone;
                                                       Py1=(int)yone;
                                                       Py2=(int)yone;
                                                }
                                                drawLine(Px1,Py1,Px2,Py2,g);
                                                lastFlag = false;
                                        }
                                        else
                                        {
                                                g.setColor(m_signColor);
                                                // Both ends of the segment go through the same
                                                // fraction, scale, dpi and offset steps before
                                                // rounding.
                                                double xone = prevPoint.x * DeviceX1*scale/sizeX;
                                                xone=xone*dpi;
                                                double yone = prevPoint.y * DeviceY1*scale/sizeY;
                                                yone=yone*dpi;
                                                double xtwo = tempPoint.x * DeviceX1*scale/sizeX;
                                                xtwo=xtwo*dpi;
                                                double ytwo = tempPoint.y * DeviceY1*scale/sizeY;
                                                ytwo=ytwo*dpi;

                                                xone+=xOffset;
                                                yone+=yOffset;
                                                xtwo+=xOffset;
                                                ytwo+=yOffset;
                                                boolean rounding=true;

                                                int Px1=0;
                                                int Py1=0;
                                                int Px2=0;
                                                int Py2=0;
                                                if(rounding)
                                                {
                                                 if(xone >=0)
                                                 { Px1=(int)(xone+0.5); }
                                                 else
                                                 { Px1=(int)(xone-0.5); }

                                                 if(yone>=0)
                                                 { Py1=(int)(yone+0.5);}
                                                 else
                                                 { Py1=(int)(yone-0.5);}

                                                 if(xtwo >=0)
                                                 {Px2=(int)(xtwo+0.5); }
                                                 else
                                                 {Px2=(int)(xtwo-0.5);}
                                                 if(ytwo>=0)
                                                 { Py2=(int)(ytwo+0.5);}
                                                 else
                                                 { Py2=(int)(ytwo-0.5);}
                                                }
                                                else
                                                {
                                                        Px1=(int)xone;
                                                        Px2=(int)xtwo;
                                                        Py1=(int)yone;
                                                        Py2=(int)ytwo;
                                                }
                                                drawLine(Px1,Py1,Px2,Py2,g);
                                        }
                                }
                                else
                                lastFlag = true;
                                // The loop runs over every shifted copy from index 0, because the
                                // copies already leave out element 0 of the original trace.
                                prevPoint = tempPoint;
                           }
                }
                // Sits inside the cropped branch, so both modes end with lastFlag reset.
                lastFlag = true;
             }  //Extent calculation ends
     }
    
    /**
     * Handles one point of the primary trace using the scale and offsets from drawSign. A pen-down
     * point either starts a stroke as a dot or extends the stroke from prevPoint, and a pen-up
     * point ends the stroke. prevPoint must be set by the caller after each call.
     */
    private void putPoint(TracePoint thisPoint,Graphics g,float scale, int wOffset, int hOffset)
    {
        
        if (thisPoint.mouseStatus)             {
          if (lastFlag)              {
            
                g.setColor(m_signColor);
                                // Coordinates are truncated toward zero after scaling, not
                                // rounded, before the offset is added.
                                int xone = (int)(thisPoint.x * scale) + wOffset;
                                int yone = (int)(thisPoint.y * scale) + hOffset;
                                int xtwo = (int)(thisPoint.x * scale) + wOffset;
                                int ytwo = (int)(thisPoint.y * scale) + hOffset;

                drawLine(xone,yone,xtwo,ytwo,g);
                lastFlag = false;
          }
          else              {
            
                g.setColor(m_signColor);
                                int xone = (int)(prevPoint.x * scale) + wOffset;
                                int yone = (int)(prevPoint.y * scale) + hOffset;
                                int xtwo = (int)(thisPoint.x * scale) + wOffset;
                                int ytwo = (int)(thisPoint.y * scale) + hOffset;
                drawLine(xone,yone,xtwo,ytwo,g);

          }
        }
        else  
          lastFlag = true;
    }
    
    /**
     * Renders onto the offscreen image of an AWT Frame and encodes it with BMPWriter. Creating a
     * Frame needs a display; any exception, including bad input, prints a stack trace and returns
     * null. The canvas keeps the Frame image's default background.
     */
    public byte [] getBMPImageBytes1(byte [] tempBytes,int w,int h)
    {
      // The Frame image is drawn with antialiasing on.
      setIsPNG(false);
      try
      {
       
           ByteArrayInputStream bis = new ByteArrayInputStream(tempBytes);
           // For a ByteArrayInputStream, available() is the count of unread bytes, which here is
           // the whole input length.
           dataLength=bis.available();
       
           byte []myarr = new byte[bis.available()];
           bis.read(myarr);
        
           byte [] headerBytes=null;
        
           ByteArrayInputStream dataStream=new ByteArrayInputStream(myarr);
                
                // The header has a fixed size of 87 bytes. With a shorter input, read() returns -1
                // for the missing bytes and the content array size below becomes negative, which
                // throws and leads to null.
                headerBytes = new byte[87];
                
            for(int i=0;i<=86;i++)
              headerBytes[i] = (byte)dataStream.read();
            
                // Must run before readContent, which depends on STSize and Trace_Info from the
                // header.
                readHeader(headerBytes);
            // The content block is everything after the header.
            byte [] contentBytes = new byte[dataLength-87];
            for(int i=0;i<=(dataLength-87-1);i++)
                 contentBytes[i] = (byte)dataStream.read();

            readContent(contentBytes);
         // addNotify creates the native peer. Without it, createImage returns null for a component
         // that is not displayable.
         Frame f = new Frame();
               f.addNotify();
         Image im = f.createImage(w,h);
               Graphics g = im.getGraphics();

               //Check for extpoints and devextpoints then apply appropriate functions
            if(extpoints_exist )
            {
                        // With extended points present, device extents lead to the physical-size
                        // layout and their absence leads to the stretch-to-canvas layout. Without
                        // extended points, the primary trace is drawn.
                        if(devextpoints_exist)
                        {
                              drawSignEx1(g,w,h);
                        }
                        else
                        {
                          drawSignEx(g,w,h);
                        }
            }
            else drawSign(g,w,h);
               // write is called before getBMPBytes reads the encoded result, and this order must
               // be kept.
               BMPWriter.write(im);
               // Releases the Frame's native resources once the image has been encoded.
               f.dispose();
               return BMPWriter.getBMPBytes();
         }
         catch(Exception ex)
         {
           ex.printStackTrace();
       return null;
         }
    }

   
   /**
    * Like getBMPImageBytes1, but draws into an in-memory indexed image, so no Frame is needed.
    * Exceptions print a stack trace and return null.
    */
   public byte [] getBMPImageBytes(byte [] tempBytes,int w,int h)
    {
      try
      {
       
           ByteArrayInputStream bis = new ByteArrayInputStream(tempBytes);
           dataLength=bis.available();
       
           byte []myarr = new byte[bis.available()];
           bis.read(myarr);
        
           byte [] headerBytes=null;

           ByteArrayInputStream dataStream=new ByteArrayInputStream(myarr);
           headerBytes = new byte[87];
            for(int i=0;i<=86;i++)
                    headerBytes[i] = (byte)dataStream.read();
                readHeader(headerBytes);
                byte [] contentBytes = new byte[dataLength-87];
            for(int i=0;i<=(dataLength-87-1);i++)
                contentBytes[i] = (byte)dataStream.read();

          readContent(contentBytes);

               Graphics2D g = null;
                    BufferedImage dstImg = null;

        IndexColorModel colorModel = null;
        // Palette of white, black, red, yellow and green with full alpha. A new image's pixels are
        // all index 0, which is white, and a drawing colour is reduced to the closest entry.
        int[] cmap  = new int[]{0xFFFFFFFF,0xFF000000,0xFFFF0000,0xFFFFFF00,0xFF00FF00};
        colorModel = new IndexColorModel(8,cmap.length, cmap, 0, true,0xFFFFFFFF,DataBuffer.TYPE_BYTE);

        // With five palette entries, a TYPE_BYTE_BINARY image stores four bits per pixel.
        dstImg = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, colorModel);
        g = dstImg.createGraphics();
        g.setBackground(new Color(0x00,0xff,0xff,0xff));

        // Set directly instead of through setIsPNG, so drawLine turns antialiasing off and strokes
        // keep to palette colours.
        isPNG = true;

        //Check for extpoints and devextpoints then apply appropriate functions
                if(extpoints_exist )
                {
                       if(devextpoints_exist)
                            drawSignEx1(g,w,h);
                       else  drawSignEx(g,w,h);
                }
                else drawSign(g,w,h);

                // The same BMPWriter call order applies here.
                BMPWriter.write(dstImg);
                return BMPWriter.getBMPBytes();
        }
        catch(Exception ex)
        {
                 ex.printStackTrace();
             return null;
        }
    }
    
        /**
         * Same parse and draw path as getBMPImageBytes1, with the Frame image encoded as GIF.
         * Returns null after printing the stack trace on any exception.
         */
        public byte[] getGifImageBytes(byte[] tempBytes, int w, int h) {
                setIsPNG(false);
                try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(tempBytes);
                        dataLength = bis.available();
                        byte[] myarr = new byte[bis.available()];
                        bis.read(myarr);
                        byte[] headerBytes = null;
                        ByteArrayInputStream dataStream = new ByteArrayInputStream(myarr);
                        headerBytes = new byte[87];

                        for (int i = 0; i <= 86; i++) headerBytes[i] = (byte) dataStream.read();
                        readHeader(headerBytes);
                        byte[] contentBytes = new byte[dataLength - 87];

                        for (int i = 0; i <= (dataLength - 87 - 1); i++) contentBytes[i] = (byte) dataStream.read();
                        readContent(contentBytes);

                        // A display-backed Frame is needed here for the same reason as in the BMP
                        // path.
                        Frame f = new Frame();
                        f.addNotify();
                        Image im = f.createImage(w, h);
                        Graphics g = im.getGraphics();

                        // Check for extpoints and devextpoints then apply appropriate functions
      		    if(extpoints_exist )
            	    {
                        if(devextpoints_exist)
                        {
                              drawSignEx1(g,w,h);
                        }
                        else
                        {
                           drawSignEx(g,w,h);
                        }
                    }
                    else drawSign(g,w,h);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The encoder receives the image and the stream, and bos is read right
                        // after, so the GIF bytes are in bos once the constructor returns.
                        new ImageToGif(im, bos, true);
                        f.dispose();
                        return bos.toByteArray();
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                }
        }
    
    
        /**
         * Same parse and draw path as the GIF method. quality is passed straight to JpegEncoder,
         * and Compress writes the result into bos. Returns null on any exception.
         */
        public byte[] getJpegImageBytes(byte[] tempBytes, int w, int h, int quality) {
                setIsPNG(false);
                try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(tempBytes);
                        dataLength = bis.available();
                        byte[] myarr = new byte[bis.available()];
                        bis.read(myarr);
                        byte[] headerBytes = null;
                        ByteArrayInputStream dataStream = new ByteArrayInputStream(myarr);
                        headerBytes = new byte[87];

                        for (int i = 0; i <= 86; i++) headerBytes[i] = (byte) dataStream.read();
                        readHeader(headerBytes);

                        byte[] contentBytes = new byte[dataLength - 87];

                        for (int i = 0; i <= (dataLength - 87 - 1); i++) contentBytes[i] = (byte) dataStream.read();
                        readContent(contentBytes);

                        Frame f = new Frame();
                        f.addNotify();
                        Image im = f.createImage(w, h);
                        Graphics g = im.getGraphics();

                        // Check for extpoints and devextpoints then apply appropriate functions
      			if(extpoints_exist )
            		{
                    		if(devextpoints_exist)
                    		{
                              		drawSignEx1(g,w,h);
                  		}
                    		else
                    		{
                           		drawSignEx(g,w,h);
                    		}
                    	}
                    	else drawSign(g,w,h);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Compress must run before bos is read.
                        JpegEncoder je = new JpegEncoder(im, quality, bos);
                        je.Compress();
                        f.dispose();
                        return bos.toByteArray();
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                }
        }
    
    
        /**
         * Draws into an indexed image and writes it as PNG through ImageIO. Antialiasing is off
         * for this format. With transparency true, palette entry 0 has alpha 0, so the untouched
         * background is fully transparent; otherwise it is opaque white.
         */
        public byte[] getPngImageBytes(byte[] tempBytes, int w, int h, boolean transparency) {
                setIsPNG(true);
                try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(tempBytes);
                        dataLength = bis.available();
                        byte[] myarr = new byte[bis.available()];
                        bis.read(myarr);
                        byte[] headerBytes = null;
                        ByteArrayInputStream dataStream = new ByteArrayInputStream(myarr);
                        headerBytes = new byte[87];

                        for (int i = 0; i <= 86; i++) headerBytes[i] = (byte) dataStream.read();
                        readHeader(headerBytes);
                        byte[] contentBytes = new byte[dataLength - 87];

                        for (int i = 0; i <= (dataLength - 87 - 1); i++) contentBytes[i] = (byte) dataStream.read();
                        readContent(contentBytes);

                        Graphics2D twog = null;
                        BufferedImage image = null;
                        IndexColorModel colorModel = null;

                        // Both branches share the same palette except for entry 0, and a new
                        // image's pixels are all index 0.
                        if (transparency) {
                                // Entry 0 is black with zero alpha, which makes it fully
                                // transparent. The other four are opaque black, red, yellow and
                                // green.
                                int[] cmap = new int[] { 0x00000000, 0xFF000000, 0xFFFF0000, 0xFFFFFF00,
                                                0xFF00FF00 };

                                colorModel = new IndexColorModel(8, cmap.length, cmap, 0, true, 0xFFFFFFFF,
                                        DataBuffer.TYPE_BYTE);
                                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
                                twog = image.createGraphics();
                                // The background colour set here affects only later clearRect
                                // calls; the pixels themselves start at index 0.
                                twog.setBackground(new Color(0x01, 0xff, 0xff, 0xff));
                        }
                        else {
                                int[] cmap = new int[] { 0xFFFFFFFF, 0xFF000000, 0xFFFF0000, 0xFFFFFF00,
                                                0xFF00FF00 };

                                colorModel = new IndexColorModel(8, cmap.length, cmap, 0, true, 0xFFFFFFFF,
                                        DataBuffer.TYPE_BYTE);
                                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
                                twog = image.createGraphics();
                                twog.setBackground(new Color(0x00, 0xff, 0xff, 0xff));
                        }

                        // Check for extpoints and devextpoints then apply appropriate functions
      			if(extpoints_exist )
            		{
                        	if(devextpoints_exist)
                        	{
                              		drawSignEx1(twog,w,h);
                        	}
                        	else
                    		{
                           		drawSignEx(twog,w,h);
                    		}
                    	}
                    	else drawSign(twog,w,h);

                    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    	// ImageIO keeps the indexed palette, including the transparent entry, in
                    	// the PNG it writes.
                    	ImageIO.write(image, "PNG", bos);
                    	return bos.toByteArray();
                    }
                    catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                    }
            }
        
    /**
     * Turns a hex string into bytes, with the first digit of each pair as the high nibble: "1f"
     * gives 1*16+15 = 31. An unpaired last digit is dropped, and Character.digit returns -1 for a
     * character that is not hex.
     */
    private byte [] convertToByte(String str)
    {
          byte[] thisArray = new byte[str.length()/2];

       int lbit =0;
       int hbit =0;

       int i=0;
       int Index=0;
       while(i<=str.length()-1)  {
           lbit = Character.digit(str.charAt(i),16);   // first character
           i++;
           if(i==str.length())
             break;
           hbit = Character.digit(str.charAt(i),16);   // second character
           thisArray[Index] = (byte)(lbit*16+hbit); 
           i++;
           Index++;
         }
         // An unpaired last digit is not used
          return thisArray; 
    }
    
    /**
     * Reads the fixed header. Byte 0 is the pen width, bytes 1 to 3 the colour, 5 and 6 the
     * locale, 7 and 8 the width, 9 the height, and 10 to 27 the signer ID. Bytes 65 to 72 hold the
     * date, 82 to 85 STSize and 86 Trace_Info. Bytes 4, 28 to 64 and 73 to 81 are not read.
     */
    private void readHeader(byte [] HeaderBytes)
    {
         m_penWidth = HeaderBytes[0];
         // Byte 1 is red, byte 2 green and byte 3 blue: 0x10, 0x20, 0x30 give 0x102030. Color(int)
         // ignores the top byte, so the colour is opaque.
         int colorInt = (HeaderBytes[3]& 0xFF) |
                       ((HeaderBytes[2]& 0xFF) << 8) |
                       ((HeaderBytes[1]& 0xFF) << 16);

              m_signColor = new Color(colorInt);
        m_signLocale = (short) (HeaderBytes[5] & 0xFF);

        // A high byte above 128 gives a negative locale: low 5 and high 0x82 give -(5 + (2<<8)) =
        // -517. A high byte of exactly 128 takes the other branch: 5 + 32768 = 32773, which the
        // short cast turns into -32763.
        int tempInt =HeaderBytes[6] & 0xFF;
        if (tempInt>128)
        tempInt=-(m_signLocale+((tempInt-128)<<8));
        else
        tempInt = m_signLocale+ (tempInt<<8);
        m_signLocale = (short)tempInt;

        // Little-endian: bytes 0x90 and 0x01 give 400.
        m_signWidth = (short) ((HeaderBytes[7] & 0xFF) |
                              ((HeaderBytes[8]& 0xFF) << 8));

            // Height comes from this single byte, so the header alone limits it to 0 to 255 before
            // bytesToArray raises it.
            m_signHeight = (short) (HeaderBytes[9] & 0xFF);

        // Each of the 18 ID bytes becomes two hex digits, low nibble first, giving 36 characters:
        // byte 0xA5 becomes "5a".
        StringBuffer tempStr = new StringBuffer(36);
                char c;
        for(int i=0;i<18;i++)
        {
                   c = Character.forDigit((HeaderBytes[10+i] & 0x0f),16);
                   tempStr.append(c);
                   c = Character.forDigit((HeaderBytes[10+i] & 0xf0) >> 4,16);
                   tempStr.append(c);
        }

        m_SignerUID = tempStr.toString();

        long tempLong = 0;
        // The date is an IEEE double stored little-endian, with byte 65 least significant.
        for (int i = 65; i < 73; i++)       {
          tempLong |= (long)(HeaderBytes[i] & 0xFF) << (i - 65) * 8;
        }
        m_SignDate = Double.longBitsToDouble(tempLong);

        // Each byte is shifted into place and then masked, which removes the sign extension of
        // Java bytes. A fourth byte of 0x80 or more makes STSize negative.
        STSize = ((HeaderBytes[82] & 0x00FF) ) | ((HeaderBytes[83] << 8 ) & 0xFF00) |
                        ((HeaderBytes[84] << 16 ) & 0xFF0000) |  ((HeaderBytes[85] << 24 ) & 0xFF000000);

        // Holds the flag bits tested with WIDTH_IS_BYTE and TIME_IS_SHORT.
        Trace_Info =HeaderBytes[86];
    }
    
    /**
     * Splits the content block and fills the signer fields. The first STSize+1 bytes are the
     * primary trace, followed by an optional 16-byte ID and then one byte that is skipped. The
     * rest of the content, to its end, is the text section. Example: dataLength 300 and STSize 99
     * give 213 content bytes; the trace is bytes 0 to 99 and the text is bytes 101 to 212, so
     * strcopy is 112.
     */
    private void readContent (byte [] ContentArray)
    {
          int strcopy=0;   

       // With STSize of zero or less nothing is parsed, and the point vectors keep what an earlier
       // call left. On a new instance signPoints is null, so drawing throws and the caller returns
       // null.
       if (STSize>0) {

         byte []m_SignTrace = new byte[STSize+1];
         // The text length without an ID: the content length less the trace and the one skipped
         // byte.
         strcopy=dataLength-87-STSize-1-1;
             System.arraycopy(ContentArray,0,m_SignTrace,0,STSize+1);
         int curPos =STSize+1;

         // A non-zero byte after the trace marks a 16-byte ID. The text start then moves by 16 and
         // strcopy shrinks by 16, so the text still ends at the end of the content.
         if(ContentArray[curPos]!=0)
         {
                           m_managerUID=readUID(ContentArray, curPos);
                       curPos=curPos+16;
                       strcopy=dataLength-87-STSize-1-17;
         }

           byte [] StringBytes = new byte[strcopy];
       // Each byte becomes one char, so the marker search below finds single-byte ASCII markers.
       String wholeString=dumpStringBytes(StringBytes,ContentArray,curPos+1,0,strcopy);

        // The index counts from the start of the text section, which begins at curPos+1 in
        // ContentArray.
        index_extpoints=wholeString.indexOf("EXTPOINTS");
          extpoints_exist=false;

         if(index_extpoints>=0)
         {
            extpoints_exist=true;
         }

        // Fields are split on backspace, and empty fields are skipped by StringTokenizer. Fewer
        // than seven fields, or a version field without a tilde, makes nextToken throw, and the
        // caller then returns null.
        StringTokenizer st = new StringTokenizer(wholeString, "\b");

                    m_signerName=st.nextToken();
                m_signerName=extractString(m_signerName);
    
                m_signerDesignation=st.nextToken();          //Designation field
            // Each token after the first starts with the byte that followed the separator.
            // Dropping it keeps the rest in the byte pairs that extractString joins.
            m_signerDesignation=m_signerDesignation.substring(1);
            m_signerDesignation=extractString(m_signerDesignation);

            m_signerOrganisation=st.nextToken();          //Organisation field
            m_signerOrganisation=m_signerOrganisation.substring(1);
            m_signerOrganisation=extractString(m_signerOrganisation);

            m_signerAddress=st.nextToken();            //Address field
            m_signerAddress=m_signerAddress.substring(1);
            m_signerAddress=extractString(m_signerAddress);
        
            m_signerRemarks=st.nextToken();
            m_signerRemarks=m_signerRemarks.substring(1);
            m_signerRemarks=extractString(m_signerRemarks);
        
            m_signPassword=st.nextToken();            //Password field
            m_signPassword=m_signPassword.substring(1);
            m_signPassword=extractString(m_signPassword);

         m_version=st.nextToken();           //Version  No
             m_version=m_version.substring(1);
             m_version=extractString(m_version);
             
                      // The version field holds the version number and the device info, separated
                      // by a tilde.
                      StringTokenizer st1 = new StringTokenizer(m_version, "~");   // after tilda there is manufacture info
                      m_version=st1.nextToken();
                      m_deviceinfo=st1.nextToken();

              // With the EXTPOINTS marker, only the extended trace is decoded and signPoints is
              // left as it was. Without it, the primary trace bytes are decoded instead.
              if(extpoints_exist)
             {
                // The 9-character marker starts at curPos+1+index_extpoints, so start_index is the
                // first byte after it. The copy skips that byte and takes the rest of the content
                // to its end.
                int start_index=curPos+index_extpoints+9+1;
                int signtraceEx_len=ContentArray.length-start_index-1;
                byte []m_SignTraceEx = new byte[signtraceEx_len];
                System.arraycopy(ContentArray,start_index+1,m_SignTraceEx,0,signtraceEx_len);

                bytesToArrayEx(m_SignTraceEx);
              }
               else
                bytesToArray(m_SignTrace);
        }
    }
    
    
    /**
     * Copies 16 bytes starting at Index into uid and returns them as 32 hex digits, low nibble
     * first in each pair: byte 0x3C gives "c3". Fewer than 16 bytes left after Index makes the
     * array read throw.
     */
    private String readUID(byte []thisArray, int Index)
    {
            uid=new byte[16];
        char []mychar=new char[2];

         int uByte=0;
         int firstHex=0;
         int secondHex=0;
         String wholeStr="";
        String str="";

         for (int i=0;i<=15;i++)
         {
            uid[i]=thisArray[Index];

            uByte=thisArray[Index];
            uByte=uByte & 0xFF;

                // The mask applied just before removes sign extension, so secondHex is always in 0
                // to 15.
                firstHex = (uByte & 0x0F);
             secondHex = ( uByte & 0xF0) >>>4;

             mychar[0]=Character.forDigit(firstHex,16);
             mychar[1]=Character.forDigit(secondHex,16);

            str = new String(mychar);
            wholeStr=new StringBuffer().append(wholeStr).append(str).toString();
            Index++;
        }
        return wholeStr;
    }
    
    /**
     * Joins pairs of chars as little-endian 16-bit units: chars 0x41 then 0x00 give 'A'. A string
     * of odd length makes charAt throw at the last index.
     */
    private String extractString(String s)
    {
        char []mychar= new char[s.length()/2];
        int l =0 ;
        int m =0 ;
        int n =0 ;
        int i=0;
        int p=0;
        while(i<=s.length()-1) {
          l=s.charAt(i);     // first character
          i++;
          m=s.charAt(i);   // second character
          // The low unit comes first and the second is the high byte: 0x41 + 0x04*256 = 0x441.
          n = l + (m*256);
          mychar[p]=(char)n;
          i++;
          p++;
        }
          return new String(mychar); 
    }
      
    /**
     * Copies CopyLength bytes from source at SOffset into dest at dOffset and returns them as a
     * string with one char per byte. Because Java bytes are signed, a byte of 0x80 or above
     * becomes a char from 0xFF80 to 0xFFFF.
     */
    private String dumpStringBytes(byte []dest, byte []source,int SOffset, int dOffset, int CopyLength)
    {
        int i=0;
        char []myChar= new char[CopyLength];
        for(i=0;i<=CopyLength-1;i++)
        {
            dest[i+dOffset]=source[i+SOffset]; 
            // The char is read back from dest, so dest and the returned string always hold the
            // same bytes.
            myChar[i]=(char)dest[i+dOffset];
        }
        return new String(myChar);
    }

  /**
   * Decodes the primary trace into signPoints. Each record is an x of one or two bytes, a y of one
   * byte, and a time of two or four bytes whose high byte also carries the pen state. Example:
   * Trace_Info 3 gives 1+1+2 = 4-byte records, and 400 trace bytes give 100 points.
   */
  private void bytesToArray(byte []TraceBytes)
  {
      int TPASize =0;
          // Starts at 1 for the y byte, which has a fixed width.
          int UDTSize=1;

          if((Trace_Info & WIDTH_IS_BYTE)!=0)
          UDTSize++;
          else
          UDTSize+=2;

          if((Trace_Info & TIME_IS_SHORT)!=0)
          UDTSize+=2;
          else
          UDTSize+=4;

          // Integer division, so a partial record at the end is ignored.
          TPASize=(STSize+1)/UDTSize;
         m_NoOfPoints=(short)TPASize;

         signPoints = new Vector(m_NoOfPoints);
         int k=0;
         int byteIndex=0;

         for (k=0;k<=m_NoOfPoints-1;k++)                        {

               TracePoint tp = new TracePoint();

                   if((Trace_Info & WIDTH_IS_BYTE)!=0)
                   { tp.x=(TraceBytes[byteIndex] & 0xFF);
                    byteIndex++;
                   }
                   else
                   {tp.x=(TraceBytes[byteIndex] & 0xFF)|
                                           ((TraceBytes[byteIndex+1]& 0xFF)<<8);

                    byteIndex+=2;
                   }

                   // y is always a single unsigned byte here, so it ranges from 0 to 255.
                   tp.y = (TraceBytes[byteIndex] & 0xFF);
                   byteIndex++;

                   // Subtraction binds tighter than the shift, so the high byte minus 127 is
                   // shifted. High 0x7F and low 0x10 give timer 16 with the pen down. High 0x90
                   // gives 17<<8 | 16 = 4368 with the pen up.
                   if((Trace_Info & TIME_IS_SHORT)!=0)
                   { tp.timer= (TraceBytes[byteIndex] & 0xFF)|
                                ((TraceBytes[byteIndex+1] & 0xFF)-127 << 8);

                     // A high time byte below 128 means the pen is down.
                     tp.mouseStatus = ((TraceBytes[byteIndex+1] & 0xFF) < 128);
                     byteIndex+=2;
                   }
                   else
                   {             tp.timer=(TraceBytes[byteIndex] & 0xFF)|
                                          ((TraceBytes[byteIndex+1]& 0xFF) << 8)|
                                          ((TraceBytes[byteIndex+2]  & 0xFF) << 16)|
                                          ((TraceBytes[byteIndex+3]  & 0xFF) -127<<24);

                                 tp.mouseStatus = ((TraceBytes[byteIndex+3] & 0xFF) < 128);

                     byteIndex+=4;
                     }

                                 // Growing the extents here lets drawSign scale to the actual
                                 // points rather than only the header values.
                                 m_signWidth = (short) Math.max(m_signWidth , tp.x);
                                 m_signHeight = (short) Math.max(m_signHeight, tp.y);

                                 signPoints.addElement(tp);
                         }
         m_isSigned = true;
  }
  
  
  /**
   * Decodes the extended trace. Bytes 0 to 3 hold datalen, 4 to 7 MaxX and 8 to 11 MaxY; 12 to 15
   * are not read. Bytes 16 to 35 hold MinX, MinY, MinTime, MinPressure and MinSequenceNo, byte 36
   * holds the flags, and the points run from byte 37 up to datalen. Bytes from datalen+4 to the
   * end form a trailing block that may hold device extents.
   */
  private void bytesToArrayEx(byte []signtrace_ex)
  {
          
          int TPASize =0;
          int UDTSize=0;
          int byteIndex=0;

              // All multi-byte values in this block are little-endian.
              int datalen=((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
              byteIndex+=4;

              // The trailing block is everything after the four bytes that follow datalen. An
              // input shorter than that makes the array size negative and throws.
              byte []tempbytes=new byte[signtrace_ex.length-datalen-4];
              String CompleteString=dumpStringBytes(tempbytes,signtrace_ex,datalen+4,0,signtrace_ex.length-datalen-4);

              // The index is relative to the trailing block, which is also what readDeviceExtents
              // receives.
              index_devextpoints=CompleteString.indexOf("DEVEXTENTS");
              devextpoints_exist=false;

              if(index_devextpoints>=0)
              {
                devextpoints_exist=true;
              }

                 // Offsets 4 to 7 hold MaxX.
                 MaxX = ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;
                 MaxY = ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 // Steps over 4 bytes beyond MaxY, so MinX is read from offset 16.
                 byteIndex+=8;
                 MinX = ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;

                 MinY = ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;
                 MinTime= ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;
                 MinPressure= ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;
                 MinSequenceNo= ((signtrace_ex[byteIndex] & 0xFF) | ((signtrace_ex[byteIndex+1] & 0xFF)<<8) | ((signtrace_ex[byteIndex+2] & 0xFF) << 16)| ((signtrace_ex[byteIndex+3]& 0xFF) << 24));
                 byteIndex+=4;

                 // Offset 36. The point records begin right after it, at 37.
                 Trace_InfoEx=signtrace_ex[byteIndex];

                 // datalen counts from offset 0, so the point bytes are datalen minus the 37-byte
                 // fixed part.
                 datalen=datalen-37;
                 byte []Sign_Trace=new byte[datalen];              // Create new byte list containing only all points
                 // Must run after the length is adjusted, since the copy length is datalen-37.
                 System.arraycopy(signtrace_ex,37,Sign_Trace,0,datalen);

                 // Check for flags
                  if((Trace_InfoEx & X_IS_BYTE)!=0)
                    UDTSize++;
                  else UDTSize+=2;

                  // Each flag adds the width of one field to the record size.
                  if((Trace_InfoEx & Y_IS_BYTE)!=0)
                    UDTSize++;
                  else UDTSize+=2;

                  if((Trace_InfoEx & TIME_IS_WORD)!=0)
                    UDTSize+=2;
                  else UDTSize+=4 ;

                  if((Trace_InfoEx & PRESSURE_IS_BYTE)!=0)
            UDTSize++;
                  else UDTSize+=4;

                  if((Trace_InfoEx & SEQNUM_IS_BYTE)!=0)
                  UDTSize++;
                  else UDTSize+=4;

                 // Example: with all five flags set a record is 1+1+2+1+1 = 6 bytes, and 599 point
                 // bytes give (599+1)/6 = 100 points.
                 TPASize=(Sign_Trace.length+1)/UDTSize;
                 m_NoOfPointsEx=(short)TPASize;

                 signPointsEx=new Vector(m_NoOfPoints);

                 int k=0;
                 byteIndex=0;
                 for (k=0;k<=m_NoOfPointsEx-1;k++)
                 {
                      TracePoint tpEx=new TracePoint();

                          if((Trace_InfoEx & X_IS_BYTE)!=0)
                          {
                              // Stored values are offsets from the minimum: MinX 1000 and a byte
                              // of 0x20 give x = 1032.
                              tpEx.x=MinX+(Sign_Trace[byteIndex] & 0xFF);
                              byteIndex++;
                          }
                          else
                          {
                              tpEx.x=MinX+((Sign_Trace[byteIndex] & 0xFF)|
                               ((Sign_Trace[byteIndex+1]& 0xFF)<<8));
                              byteIndex+=2;
                          }

                          if((Trace_InfoEx & Y_IS_BYTE)!=0)
                          {
                              tpEx.y=MinY+(Sign_Trace[byteIndex] & 0xFF);
                                  byteIndex++;
                          }
                          else
                          {
                              tpEx.y=MinY+((Sign_Trace[byteIndex] & 0xFF)|
                              ((Sign_Trace[byteIndex+1]& 0xFF)<<8));
                              byteIndex+=2;

                          }

                          if((Trace_InfoEx & TIME_IS_WORD)!=0)
                          { 
                            // Time uses the same encoding as the primary trace, with 127
                            // subtracted from its high byte and that byte also giving the pen
                            // state, and the result is offset by MinTime.
                            tpEx.timer= MinTime + ((Sign_Trace[byteIndex] & 0xFF)|
                                  ((Sign_Trace[byteIndex+1] & 0xFF)-127 << 8));

                            tpEx.mouseStatus = ((Sign_Trace[byteIndex+1] & 0xFF) < 128);

                            byteIndex+=2;
                          }
                          else
                          {
                            tpEx.timer=MinTime+ ((Sign_Trace[byteIndex] & 0xFF)|
                                              ((Sign_Trace[byteIndex+1]& 0xFF) << 8)|
                                              ((Sign_Trace[byteIndex+2]  & 0xFF) << 16)|
                                              ((Sign_Trace[byteIndex+3]  & 0xFF) -127<<24));
                            tpEx.mouseStatus = ((Sign_Trace[byteIndex+3] & 0xFF) < 128);
                            byteIndex+=4;
                          }
                          if((Trace_InfoEx & PRESSURE_IS_BYTE)!=0)
                          {
                            // Pressure and sequence number are stored as offsets from MinPressure
                            // and MinSequenceNo. drawSign, drawSignEx and drawSignEx1 do not use
                            // them.
                            tpEx.Pressure=(MinPressure+(Sign_Trace[byteIndex] & 0xFF) );
                            byteIndex++;
                          }
                          else
                          {
                            tpEx.Pressure=MinPressure+((Sign_Trace[byteIndex] & 0xFF)| ((Sign_Trace[byteIndex+1] & 0xFF)<<8)| ((Sign_Trace[byteIndex+2] & 0xFF) << 16)| ((Sign_Trace[byteIndex+3] & 0xFF) << 24));
                            byteIndex+=4;
                          }

                          if((Trace_InfoEx &SEQNUM_IS_BYTE)!=0)
                          {
                            tpEx.SequenceNo=MinSequenceNo+(Sign_Trace[byteIndex] & 0xFF);
                            byteIndex++;
                          }
                          else
                          {
                            tpEx.SequenceNo=MinSequenceNo+((Sign_Trace[byteIndex] & 0xFF)| ((Sign_Trace[byteIndex+1] & 0xFF)<<8)|((Sign_Trace[byteIndex+2]  & 0xFF) << 16)|((Sign_Trace[byteIndex+3]  & 0xFF) << 24));
                            byteIndex+=4;
                          }
                          signPointsEx.addElement(tpEx);
                 }
                                                             
                 // Extents are read only when the trailing block contains the DEVEXTENTS marker;
                 // otherwise dev_physicalX and dev_physicalY keep their earlier values.
                 if(devextpoints_exist)
                 {
                   readDeviceExtents(tempbytes);
                 }
                
               m_isSigned = true;
          }
                          
  /**
   * Reads the two physical extents from the trailing block at fixed offsets, so the DEVEXTENTS
   * marker is expected at the block's start. The 10 marker bytes and one further byte come before
   * a 4-byte length at offset 11, and the doubles follow from offset 15.
   */
  private void readDeviceExtents(byte []devextents)
  {
      
            // Index 11 is just past the 10-byte marker and the one byte after it.
            int byteIndex=11;
            int datalen=((devextents[byteIndex] & 0xFF) | ((devextents[byteIndex+1] & 0xFF)<<8) | ((devextents[byteIndex+2] & 0xFF) << 16)| ((devextents[byteIndex+3]& 0xFF) << 24));
            byteIndex+=4;
            // Next we have DeviceX and DeviceY which is of double type so each will be 8 bytes, so datalen=16
            datalen=16;
            byte []dataBytes=new byte[datalen];
            System.arraycopy(devextents,byteIndex,dataBytes,0,datalen);

        long tempLongx = 0;
                long tempLongy=0;

        // Both doubles are little-endian: X comes from block bytes 15 to 22 and Y from 23 to 30.
        for (int i = 0; i < 8; i++)                 {
          tempLongx |= (long)(dataBytes[i] & 0xFF) << i * 8;
                  tempLongy |= (long)(dataBytes[i+8] & 0xFF) << i * 8;

        }

            // These values drive drawSignEx1's fit, in both whitespace modes.
            dev_physicalX = Double.longBitsToDouble(tempLongx);
                dev_physicalY = Double.longBitsToDouble(tempLongy);

    }

        /**
         * Draws one segment with round caps and joins at signImageThickness. A zero-length call
         * marks a single round dot. The Graphics passed in is cast to Graphics2D, so any other
         * kind throws and the calling render method returns null.
         */
        private void drawLine(int x1, int y1, int x2, int y2, Graphics g) {
                // Antialiasing is off when isPNG is set, which keeps indexed images free of
                // blended edge pixels, and on otherwise.
                if (isPNG) {
                        Graphics2D g2d = (Graphics2D) g;
                        Stroke stroke = new BasicStroke(signImageThickness, BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND);

                        g2d.setStroke(stroke);
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);
                        Line2D.Double line = new Line2D.Double(x1, y1, x2, y2);
                        g2d.draw(line);
                }
                else {
                        Graphics2D g2d = (Graphics2D) g;
                        Stroke stroke = new BasicStroke(signImageThickness, BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND);

                        g2d.setStroke(stroke);
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        Line2D.Double line = new Line2D.Double(x1, y1, x2, y2);
                        g2d.draw(line);
                }
        }

        /**
         * Called at the start of the GIF, JPEG, PNG and first BMP methods, so each render sets the
         * antialiasing choice for itself.
         */
        private void setIsPNG(boolean isPNG) {
                this.isPNG = isPNG;
        }

        /**
         * Applies to every later render on this instance. The value is a byte, so the largest
         * width is 127.
         */
        public void setSignImageThickness(byte signImageThickness) {
                this.signImageThickness = signImageThickness;
        }

        /**
         * Affects only drawSignEx1, which is used when the record has both extended points and
         * device extents.
         */
        public void enableWhiteSpaceRemoval(boolean state) {
                this.m_EnableWhiteSpaceRemoval = state;
        }

        /**
         * Accepts values from 1.0 to 2.0 inclusive, and any value outside that range resets the
         * factor to 1.25: 1.5 is kept and 3.0 becomes 1.25.
         */
        public void setMaxEnlargementFactor(float value) {
                if (!(value < 1.00) && !(value > 2.00)) {
                        m_MaxEnlargementFactor = value;
                }
                else m_MaxEnlargementFactor = 1.25f;
        }

        /**
         * When false, drawSignEx1 skips the enlargement limit, but its 95% margin still applies.
         */
        public void enableMaxEnlargementFactor(boolean value) {
                this.m_EnableMaxEnlargementFactor = value;
        }

}
