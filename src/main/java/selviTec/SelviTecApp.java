/*
 * Shows a form for a date of birth, a set of rhythm check boxes and a rhythm date, then switches
 * the display to the graph canvas. The constructor reads a stored date of birth from a record
 * store to pre-fill the form, and destroyApp writes it back only when it changed. On Next,
 * commandAction checks the form, computes whole days between the two dates, and passes the day
 * count, the same rhythm Date object and the shared flags array to the graph. Back returns to the
 * form with the date the graph moved to, and m_form_Current tracks which screen startApp and
 * alerts return to.
 */
package selviTec;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

//  Class declarations.
public class SelviTecApp extends MIDlet     implements CommandListener
{
    private Form                        m_form_SelviTecParameter;
    /**
     * Screen now on show; startApp and the error alert return to it, so it must be updated on
     * every switch between form and graph.
     */
    private Displayable                 m_form_Current;
    
    private DateField                   m_dateFld_Birth;
    private DateField                   m_dateFld_Rhythm;

    private Command                     m_cmd_Exit;
    private Command                     m_cmd_Next;
    private Command                     m_cmd_Back;
    private SelviTecGraph              m_graph;      

    private ChoiceGroup                 m_choice_Rhythm;
    /**
     * One flag per rhythm, refreshed from the choice group on each Next; the graph keeps this same
     * array, so later Next presses change what it reads.
     */
    private boolean[]                   m_rhythmEnabled;

    /**
     * After Next the graph holds this same Date and moves it by a day per key press; Back copies
     * it into the rhythm field.
     */
    private Date                        m_rhythmDate;
    private Date                        m_birthDate;
    /**
     * Milliseconds of the date of birth as read from the store, or 0 if none was read; destroyApp
     * compares against it to skip unchanged writes.
     */
    private long                        m_lDOB;
        
    /**
     * Record store holding a single record: the date of birth as decimal text of its millisecond
     * value.
     */
    private final String                BR_RECORD_STORE_NAME = "BioRhy240";
                                   
    //  Class constructor.
    public SelviTecApp() 
    {   
        m_form_SelviTecParameter       = new Form("SelviTec Parameters");

        m_cmd_Exit                      = new Command("Exit", Command.EXIT, 0);
        m_cmd_Next                      = new Command("Next", Command.OK, 0); 
        m_cmd_Back                      = new Command("Back", Command.BACK, 0); 
         		                   
        m_dateFld_Birth                 = new DateField("Date Of Birth"    , DateField.DATE);
        m_dateFld_Rhythm                = new DateField("Rhythm Date"      , DateField.DATE);       
        
        m_choice_Rhythm                 = new ChoiceGroup("Rhythm", ChoiceGroup.MULTIPLE);
        m_rhythmEnabled                 = new boolean[SelviTecGraph.RHYTHM_COUNT]; 
                          
        m_graph                         = new SelviTecGraph();   		                   
        m_birthDate                     = null;        
        m_lDOB                          = 0;
        
        //  Restore the stored date of birth, if any.
        RecordStore rsBR = null;
        try 
        {
            // With create set to false the open throws if nothing was saved yet; the empty catch
            // then leaves m_birthDate null and the field blank.
            rsBR = RecordStore.openRecordStore(BR_RECORD_STORE_NAME, false);
            if (rsBR != null)
            {
                byte [] byteDOB = rsBR.getRecord(1);
                                    
                // The record is decimal millisecond text, so "86400000" would parse to one day
                // after the epoch.
                String strDOB = new String(byteDOB, 0, byteDOB.length);
                m_lDOB = Long.parseLong(strDOB);
                            
                m_birthDate = new Date();
                m_birthDate.setTime(m_lDOB);
            }
        }         
        catch(Exception e) 
        {
        }  
        finally
        {
            // Runs whether or not the open succeeded; closeRecordStore ignores a null store.
            closeRecordStore(rsBR);
        }
                      
        if (m_birthDate != null)
        {
            m_dateFld_Birth.setDate(m_birthDate);
        }
    
        // The rhythm date starts at the current time.
        m_rhythmDate = new Date(); 
        m_dateFld_Rhythm.setDate(m_rhythmDate);  
                     
        // All rhythms start enabled, and the array is sized from the graph's count so each index
        // matches the graph's name, colour and period tables.
        for (int choiceIndex = 0; choiceIndex < SelviTecGraph.RHYTHM_COUNT; choiceIndex ++)
        {
            m_rhythmEnabled[choiceIndex] = true;
            m_choice_Rhythm.append(SelviTecGraph.RHYTHM_NAME[choiceIndex], null);
        } 
        
        // setSelectedFlags needs an array as long as the choice group, which holds because the
        // loop appended one entry per flag.
        m_choice_Rhythm.setSelectedFlags(m_rhythmEnabled);
        
        m_dateFld_Birth     .setLayout(Item.LAYOUT_RIGHT);
                                       
        m_choice_Rhythm     .setLayout(Item.LAYOUT_LEFT);
        
        m_dateFld_Rhythm    .setLayout(Item.LAYOUT_RIGHT);          
        
        //  Add commands and items to the input form.
        m_form_SelviTecParameter.addCommand(m_cmd_Exit);
        m_form_SelviTecParameter.addCommand(m_cmd_Next);
        // One listener handles the commands of both the form and the graph.
        m_form_SelviTecParameter.setCommandListener(this);
        m_form_SelviTecParameter.append(m_dateFld_Birth);        
        m_form_SelviTecParameter.append(m_choice_Rhythm);  
        m_form_SelviTecParameter.append(m_dateFld_Rhythm);             

        //  Add command to the SelviTec graph.
        m_graph                         .addCommand(m_cmd_Exit);
        m_graph                         .addCommand(m_cmd_Back);
        m_graph                         .setCommandListener(this); 

        // The form is the first screen startApp shows.
        m_form_Current                  = m_form_SelviTecParameter;               
    }

    //  Called by the system to indicate that a command has been invoked.
    public void commandAction(Command c, Displayable d)
    {
        if (c == m_cmd_Exit) 
        {
            try 
            {
                // destroyApp(false) saves the date of birth before notifyDestroyed ends the
                // MIDlet.
                destroyApp(false);
                notifyDestroyed();
            }
            catch (MIDletStateChangeException ex) 
            {
            }
        }        
        else if (c == m_cmd_Next)
        {
            // getDate returns null for a field the user hasn't set, which the checks below report.
            Date dob = m_dateFld_Birth.getDate();
            m_rhythmDate = m_dateFld_Rhythm.getDate();
            
            Alert alertMsg = null;
            
            if (dob == null)
            {
                alertMsg = new Alert("Error", "Please provide your date of birth", null, null);
            }
            else if (m_rhythmDate == null)
            {
                alertMsg = new Alert("Error", "Please provide the rhythm date", null, null);
            }    
            else
            {
                // Equal dates pass this check and give 0 days.
                if (dob.getTime() > m_rhythmDate.getTime())
                {
                    alertMsg = new Alert("Error", "Rhyth-date should be after date-of-birth", null, null);
                }
            }    
            
            if (alertMsg != null)
            {
                // The alert stays 3000 ms, then the display returns to m_form_Current, which is
                // still the form here.
                alertMsg.setTimeout(3000);
                Display disp = Display.getDisplay(this);
                disp.setCurrent(alertMsg, m_form_Current); 
            }
            else
            {
                // Divides the millisecond gap by 86,400,000 ms per day and truncates: a gap of 10
                // days and 5 hours gives 10.
                int days = (int)((m_rhythmDate.getTime() - dob.getTime()) / 86400000L);
                
                // Copies the current check-box states into the shared array the graph reads by
                // index.
                m_choice_Rhythm.getSelectedFlags(m_rhythmEnabled); 

                m_graph.setDays(days);    
                // The graph moves this same Date in place on LEFT and RIGHT, so m_rhythmDate
                // follows its day.
                m_graph.setRhythmDate(m_rhythmDate);
                m_graph.setRhythmChoice(m_rhythmEnabled);
                m_form_Current = m_graph;                                       
                
                Display disp = Display.getDisplay(this);
                disp.setCurrent(m_form_Current);
            } 
        } 
        else if (c == m_cmd_Back)
        {
            // Shows the day the graph scrolled to, since the graph changed m_rhythmDate in place.
            m_dateFld_Rhythm.setDate(m_rhythmDate);
            m_form_Current = m_form_SelviTecParameter;
            Display disp = Display.getDisplay(this);
            disp.setCurrent(m_form_Current);   
        }        
    }

    //  Called by the system to indicate that the MIDlet is being 
    //  destroyed.
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {   
        //  Store date of birth
        m_birthDate = m_dateFld_Birth.getDate();
        // Writes only when the field holds a date and it differs from the value read at start.
        if (m_birthDate != null)
        {   
            long lDOB = m_birthDate.getTime();
            if (m_lDOB != lDOB)
            {
                RecordStore rsBR = null;
                try 
                {
                    // Create set to true makes the store on the first save.
                    rsBR = RecordStore.openRecordStore(BR_RECORD_STORE_NAME, true);
                    if (rsBR != null)
                    {
                        String strDOB = Long.toString(lDOB);
                        byte[] byteDOB = strDOB.getBytes();
                        // The first save adds record 1; later saves overwrite it, matching the
                        // getRecord(1) read in the constructor.
                        if(rsBR.getNumRecords() > 0) 
                        { 
                            rsBR.setRecord(1, byteDOB, 0, byteDOB.length);
                        }
                        else 
                        {
                            rsBR.addRecord(byteDOB, 0, byteDOB.length);
                        }        
                    }
                } 
                catch (Exception e) 
                {                                 
                }    
                finally
                {
                    closeRecordStore(rsBR);
                }
            }
        }
    }

    //  Close a record store opened by the constructor or destroyApp, if it was opened.
    private void closeRecordStore(RecordStore rsBR)
    {
        // A failure on close is ignored so callers' finally blocks complete.
        try
        {
            if (rsBR != null)
            {
                rsBR.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    //  Called by the system to indicate that the MIDlet is being 
    //  paused.
    protected void pauseApp() 
    {
    }

    //  Called by the system to indicate that the MIDlet is being 
    //  started.
    protected void startApp() throws MIDletStateChangeException 
    {
        // Shows m_form_Current, so resuming brings back whichever screen was last shown.
        Display disp = Display.getDisplay(this);
        disp.setCurrent(m_form_Current);
    }
}
