/*
 * Plots sine curves for up to four rhythms, each with its own period in days, over a window of
 * days centred on the chosen day. The app must call setDays, setRhythmDate and setRhythmChoice
 * before the canvas is shown, since paint reads all three. LEFT and RIGHT keys shift the day count
 * and the shared Date by one day and repaint. Painting goes to an off-screen image, rebuilt only
 * when the canvas size changes, which is then copied to the screen in one call.
 */
package selviTec;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelviTecGraph extends Canvas
{   
    /**
     * Index constants in the same order as RHYTHM_NAME and the period and colour tables.
     */
    public static final int             INDEX_PHYSICAL = 0;
    public static final int             INDEX_EMOTIONAL = 1;
    public static final int             INDEX_INTELLECTUAL = 2;
    public static final int             INDEX_INTUITIVE = 3;    
      
    public static final String[]        RHYTHM_NAME = {"Physical", 
                                                       "Emotional",
                                                       "Intellectual",  
                                                       "Intuitive"};                                                                       
                                          
    /**
     * The app's flags array, read by index in paint; it must be set before the first paint.
     */
    private boolean[]                   m_rhythmChoice = null;
                                          
    /**
     * Days from birth to the day drawn at the centre line.
     */
    private int                         m_days;
    /**
     * The app's own Date object; keyPressed changes it in place so the app sees the new day.
     */
    private Date                        m_rhythmDate;
    
    /**
     * Off-screen image; m_width and m_height record its size so it is rebuilt only when the canvas
     * size changes.
     */
    private Image                       m_bufferImage = null;
    private int                         m_width = 0;
    private int                         m_height = 0;

    //  The user is required to provide the selvitec chice 
    //  to help decided the color and the number of curve 
    //  to draw.
    public void setRhythmChoice(boolean[] rhythmChoice) 
    {
        m_rhythmChoice = rhythmChoice;
    }

    //  The SelviTec graph is build upon the number of days that
    //  had passed since the date of the birth. User is required
    //  to provide this information to help the graph rendering.
    public void setDays(int days) 
    {
        m_days = days;
    }
    
    public void setRhythmDate(Date rhythmDate)
    {
        m_rhythmDate = rhythmDate;
    }

    //  Key moving events restricted to LEFT and RIGHT key action.
    protected void keyPressed(int keyCode) 
    {
        // getGameAction maps device key codes to LEFT, RIGHT and the other game actions.
        int keyAction = getGameAction(keyCode);
        boolean needRepaint = false;
                
        // 86,400,000 ms in one day.
        int oneDayMS = (24 * 60 * 60 * 1000);
        long rhythmDateMS = m_rhythmDate.getTime();
        
        switch (keyAction) 
        {
            case Canvas.LEFT: 
                // Stops at 0 so the centre day never goes before birth.
                if (m_days > 0)
                {
                    m_days-- ;
                    
                    m_rhythmDate.setTime(rhythmDateMS - oneDayMS);
                    
                    needRepaint = true;
                }
                break;
                
            case Canvas.RIGHT: 
                // Upper limit of 73,000 days (200 × 365).
                if (m_days < (200 * 365))
                {
                    m_days++ ;
                    
                    m_rhythmDate.setTime(rhythmDateMS + oneDayMS);
                    
                    needRepaint = true;
                }
                break;    
        }
        
        if (needRepaint)
        {
            repaint();
        }
    }

    //  Draw the SelviTec graph.
    protected void paint(Graphics dg) 
    {   
        int width             = getWidth();
        int height            = getHeight();
        
        int legendMargin      = 50;
        int topMargin         = 58;
        int bottomMargin      = 58;
        int dateMargin        = 50;
        
        int midX              = width / 2;
        // Centre of the band between the margins: a height of 320 gives 58 + (320 − 116) / 2 =
        // 160.
        int midY              = topMargin + ((height - (topMargin + bottomMargin)) / 2);
        
        // The incoming colour becomes the background and its per-channel complement colours the
        // guide lines and text, so a black background gives white lines.
        int defRed            = dg.getRedComponent();
        int defGreen          = dg.getGreenComponent();
        int defBlue           = dg.getBlueComponent();
        
        int compRed           = 255 - defRed;
        int compGreen         = 255 - defGreen;
        int compBlue          = 255 - defBlue;
        
        int startDay;
        int endDay;

        // Each day takes 4 pixels, so the window spans midX/4 days each side: width 240 gives midX
        // 120, 30 days either side, 60 days from m_days − 30.
        startDay = m_days - (midX / 4);
        endDay = m_days + (midX / 4);

        if ((m_width != width) || (m_height != height))
        {
            m_width  = width;
            m_height = height;
            
            // createImage with a size gives a mutable image whose Graphics can be drawn on.
            m_bufferImage = Image.createImage(width, height);
        }        
        
        Graphics g  = m_bufferImage.getGraphics();
        
        g.setColor(defRed, defGreen, defBlue);  
        g.fillRect(0, 0, width, height);
        
        //  Draw a thick vertical line in the centre
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(compRed, compGreen, compBlue);        
        // Three adjacent one-pixel lines form the three-pixel-wide centre marker.
        g.drawLine(midX - 1, legendMargin, midX - 1, height - dateMargin);
        g.drawLine(midX    , legendMargin, midX    , height - dateMargin);
        g.drawLine(midX + 1, legendMargin, midX + 1, height - dateMargin);
        
        //  Draw the midLine
        g.drawLine( 0, midY - 1, width, midY - 1);
        g.drawLine( 0, midY    , width, midY    );
        g.drawLine( 0, midY + 1, width, midY + 1);
                                
        //  Draw the border lines
        g.drawLine( 0, topMargin         , width, topMargin         );
        g.drawLine( 0, height - bottomMargin, width, height - bottomMargin);
        
        // Text and curves are drawn solid.
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(compRed, compGreen, compBlue);
        
        //  Draw the date labels below
        Calendar c = Calendar.getInstance(); 
        // Calendar uses the default time zone to split the Date into day, month and year.
        c.setTime(m_rhythmDate);
        
        int rhythmYear  = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, matching the index into MONTH.
        int rhythmMonth = c.get(Calendar.MONTH);
        int rhythmDay   = c.get(Calendar.DAY_OF_MONTH);
                
        String strDate = new StringBuffer()
            .append(rhythmDay)
            .append(" ")
            .append(MONTH[rhythmMonth])
            .append(" ")
            .append(rhythmYear)
            .toString();
            
        // Anchored by its top centre at 50 pixels above the bottom edge, below the bottom border
        // line.
        g.drawString(strDate, midX, height - dateMargin, Graphics.TOP | Graphics.HCENTER);
        
        // From here height is the plotting band between the margins, which paintRhythm halves for
        // the amplitude.
        height -= (topMargin + bottomMargin);

        // Width is split into one legend slot per rhythm; legendX advances even for disabled
        // rhythms, so each keeps its own slot.
        int legendOffset = width / RHYTHM_COUNT;  
        int legendX = 0;
        int legendY = 0;       
        
        final int LEGEND_BOX_WIDTH  = 20;          
        final int LEGEND_BOX_HEIGHT = 20;         
        
        for (int rhythm = 0; rhythm < RHYTHM_COUNT; rhythm++) 
        {
            if (m_rhythmChoice[rhythm])
            {
                g.setColor(RHYTHM_COLOR_R[rhythm], 
                           RHYTHM_COLOR_G[rhythm], 
                           RHYTHM_COLOR_B[rhythm]);
                           
                g.fillRect(legendX, legendY, LEGEND_BOX_WIDTH, LEGEND_BOX_HEIGHT); 
                // Labels use the first four letters of the name, drawn under the box; anchor 0
                // acts as TOP|LEFT in MIDP.
                g.drawString(RHYTHM_NAME[rhythm].substring(0,4), 
                   legendX,    
                   legendY + LEGEND_BOX_HEIGHT, 
                   0);      
                
                // The curve uses the colour just set for this rhythm's legend box.
                paintRhythm(g, 
                            rhythm, 
                            startDay, 
                            endDay, 
                            midX, 
                            midY, 
                            width, 
                            height);  
            }
            
            legendX +=  legendOffset;
        }

        // Copies the finished frame to the screen in one call.
        dg.drawImage(m_bufferImage, 0, 0, 0);
    }      

    //  Paint the selected rhythm accordingly
    //
    //  rhythmIndex   - Rhythm to paint
    //  startDay      - The starting day
    //  endDay        - The ending day
    //  midX          - The middle point based on the graphic X
    //  midY          - The midle point based on the graphic Y 
    //  width         - The width of the paintable area
    //  height        - The height of the paintable area
    protected void paintRhythm(Graphics g, int rhythmIndex, int startDay, int endDay, int midX, int midY, int width, int height)
    {
        int     prevX = 0;
        int     prevY = 0;
        int     rhythmDays = RHYTHM_DAYS[rhythmIndex];
        
        // Amplitude is half the band, so a sine of ±1 reaches the top or bottom border line.
        int     scaleY = height / 2;
        
        for(int day = startDay; day < endDay; day++ )
        {               
            // Phase is the fraction of the period elapsed since birth: with period 23, day 23
            // gives 2π and the curve is back at midY.
            double rad = 2.0 * Math.PI * day / rhythmDays;
            // Screen y grows downward, so the value is subtracted to draw positive phases above
            // the centre line.
            int y = midY - (int)(Math.sin(rad) * scaleY);
            // 4 pixels per day from the left edge, matching the window size worked out in paint.
            int x = (day - startDay) * 4 ;
            
            // The first day has no previous point to join.
            if (day > startDay)
            {
                g.drawLine(prevX, prevY, x, y);
            }   
                                                        
            prevX = x;
            prevY = y;
        }  
    } 

    /**
     * Length of RHYTHM_NAME and of each per-rhythm table; the app sizes its flags array from it.
     */
    public static final int    RHYTHM_COUNT = 4;

    /**
     * Period in days of each rhythm's sine curve.
     */
    private static final int []RHYTHM_DAYS =
    {
        23, //Physical  
        28, //emotional 
        33, //Intellectual
        38, //Intuitive  
    };
    
    /**
     * Colour channels per rhythm, index-aligned across the three tables: red, green, blue and
     * cyan.
     */
    private static final int []RHYTHM_COLOR_R =
    {    
        255, //Physical  
        0,   //emotional  
        0,   //Intellectual 
        0,   //Intuitive  
    };

    private static final int []RHYTHM_COLOR_G =
    {    
        0,   //Physical   
        255, //emotional  
        0,   //Intellectual 
        255, //Intuitive  
    };
    
    private static final int []RHYTHM_COLOR_B =
    {               
        0,   //Physical   
        0,   //emotional  
        255, //Intellectual 
        255, //Intuitive  
    };

    /**
     * Month abbreviations indexed by the zero-based Calendar.MONTH value.
     */
    private static final String[]MONTH =
    {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun","Jul","Aug", "Sep", "Oct", "Nov", "Dec"
    };
}
