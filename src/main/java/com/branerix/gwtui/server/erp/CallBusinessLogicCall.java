/*
 * Builds one CALLINFO XML element that describes a UI answer, command or event. It sends that
 * element to the 4GL business logic through a DLL call and turns the XML result into an
 * UpdateList. sendCall creates the root with getCommonStart. An anonymous Visitor then dispatches
 * on the concrete CallInfoBase subtype to one of the overloaded getAnswerInfo, getCommandInfo or
 * getEventInfo builders, and appends the one element it returns. doCall then executes the DLL and
 * passes the result to SessionBuilder together with the shared handle store. Most specialized
 * builders first call the SimpleCommand, SimpleEvent or SimpleAnswer overload through a cast, then
 * add children or attributes. File download and upload answers change the handle store while the
 * XML is still being built, before anything is sent.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.component.shared.Schedule;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.Resource;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.FilterFieldInfo;
import com.branerix.gwtui.shared.IfsMasterDataError;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.Visitor;
import com.branerix.gwtui.shared.answers.ChooseDateAnswer;
import com.branerix.gwtui.shared.answers.ColorPickerAnswer;
import com.branerix.gwtui.shared.answers.FileDownloadAnswer;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.IfsAddMasterDataAnswer;
import com.branerix.gwtui.shared.answers.LookupAnswer;
import com.branerix.gwtui.shared.answers.OpenUrlAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.commands.GBFCommand;
import com.branerix.gwtui.shared.commands.GanttCommand;
import com.branerix.gwtui.shared.commands.ProgressCheckCommand;
import com.branerix.gwtui.shared.commands.SatelliteActivateCommand;
import com.branerix.gwtui.shared.commands.SelectOptionCommand;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.commands.TabActivateCommand;
import com.branerix.gwtui.shared.commands.TextCommand;
import com.branerix.gwtui.shared.commands.ToggleQuickFlowCommand;
import com.branerix.gwtui.shared.commands.WorkbenchCommand;
import com.branerix.gwtui.shared.events.ActivateEvent;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.DragEvent;
import com.branerix.gwtui.shared.events.FocusEvent;
import com.branerix.gwtui.shared.events.FocusInfo;
import com.branerix.gwtui.shared.events.GanttEvent;
import com.branerix.gwtui.shared.events.KeyEvent;
import com.branerix.gwtui.shared.events.PersonalizeEvent;
import com.branerix.gwtui.shared.events.PersonalizeGanttEvent;
import com.branerix.gwtui.shared.events.ResizeEvent;
import com.branerix.gwtui.shared.events.ScrollEvent;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.SimpleEvent;
import com.branerix.gwtui.shared.events.ZoomEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/****************************************************************
Function    : com.branerix.gwtui.server.erp.CallBusinessLogicCall
Description : A class for building the XML to call the business logic and process its return data back into GWT UI structures.
Package	    : This class is part of the UI Framework.

 *************************************************************** */
public class CallBusinessLogicCall extends BackendFunctionCall
{
  /**
   * Handle store that this class shares with SessionBuilder when the result is parsed. File
   * download answers remove their handles from it. File upload answers read the uploaded resource
   * from it and then remove that handle.
   */
  private final IsHandleStore m_handleStore;

  /**
   * The DLL call and sanitize flag go to the base class, whose createElement, sanitize,
   * initDllCall, execute, hasErrors and getErrors are used throughout this class.
   */
  public CallBusinessLogicCall( BaanDLLCall a_dllcall, boolean a_sanitize, IsHandleStore handleStore ) 
  { 
    super( a_dllcall, a_sanitize );
    m_handleStore = handleStore;
  }

  /**
   * Sends event or answer to the 4GL.
   * 
   * @param a_callInfo
   *          the subclass instance with the answer info
   * @return this updatelist contains all data resulting of the operation
   * @throws BaanDLLCallException
   */
  public UpdateList sendCall( CallInfoBase a_callInfo, final String a_webuiId ) throws BaanDLLCallException
  {
    // The root is created before the visitor runs because every visit method appends its child to
    // it. The anonymous visitor captures the root, which is why the variable is final.
    final Element callInfo = getCommonStart( a_callInfo, a_webuiId );

    // accept calls the visit overload for the runtime type. Each visit then passes its argument
    // with that static type, so Java picks the matching private builder overload at compile time.
    // For example, a FocusEvent reaches visit(FocusEvent), which calls getEventInfo(FocusEvent)
    // and so adds FOCUSFROM and FOCUSTO children to an EVENT element.
    a_callInfo.accept( new Visitor()
    {
      public void visit( SimpleAnswer a_answer )
      {
        // A plain SimpleAnswer builds its element inline rather than through
        // getAnswerInfo(SimpleAnswer). Both produce the same empty ANSWER element.
        Element cmdInfo = createElement( "ANSWER" );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ColorPickerAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ChooseDateAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( FileDownloadAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( FileUploadAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( OpenUrlAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( LookupAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( IfsAddMasterDataAnswer a_answer )
      {
        Element cmdInfo = getAnswerInfo( a_answer );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( DragEvent a_event )
      {
        // DragEvent goes to its own builder, which uses a DRAGEVENT root instead of the EVENT
        // element made by getEventInfo(SimpleEvent). So no ID or TYPE attribute is written for
        // drags.
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( SimpleCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( FourGLCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( GBFCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ProgressCheckCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( SatelliteActivateCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( SelectOptionCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( TabActivateCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( TextCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ToggleQuickFlowCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( WorkbenchCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( GanttCommand a_command )
      {
        Element cmdInfo = getCommandInfo( a_command );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( SimpleEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ActivateEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ChangeEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( GanttEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( FocusEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( KeyEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ResizeEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ScrollEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( SelectEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( ZoomEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }

      public void visit( PersonalizeEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }
      
      public void visit( PersonalizeGanttEvent a_event )
      {
        Element cmdInfo = getEventInfo( a_event );
        callInfo.appendChild( cmdInfo );
      }
      
    } );

    assert callInfo.getFirstChild() != null; // An answer/event must include at least one subclass.

    // By this point the root holds the common attributes and exactly one answer, command or event
    // child.
    return doCall( callInfo );
  }

  /**
   * gives the call to the 4GL via DLL call
   * 
   * @param a_callInfo
   *          the xml with the event or answer info
   * @return the updatelist containing the requested data from the 4GL.
   * @throws BaanDLLCallException
   */
  private UpdateList doCall( Element a_callInfo ) throws BaanDLLCallException
  {
    // The input parameter carries the DOM tree itself. The output parameter is typed xmlstring so
    // that getXMLValue can later hand back the reply as a DOM node.
    Parameter callInfoParam = new Parameter( "CALLINFO", "in" );
    callInfoParam.setValue( a_callInfo );
    Parameter callResultParam = new Parameter( "callResult", "out" );
    callResultParam.setType( "xmlstring" );

    // initDllCall must run before execute. The parameters are registered in this order: the input
    // first, then the output.
    initDllCall( "ottstptcintdll", "callbusinesslogic", "void", new Parameter[] { callInfoParam, callResultParam } );

    execute();

    // The output parameter holds a value only after execute has returned.
    Node resultNode = callResultParam.getXMLValue();

    // The node is cast to Element, so the reply must be an element node. SessionBuilder parses it
    // with the same handle store this call uses.
    UpdateList list = SessionBuilder.build( ( Element )resultNode, m_handleStore );

    // Errors that the base class recorded during the call are attached to the list instead of
    // being thrown, so the caller still receives the parsed updates.
    if ( hasErrors() )
    {
      list.setNonIntErrors( getErrors() );
    }

    return list;
  }

  /**
   * Adds the text command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the text command info
   */
  private Element getCommandInfo( TextCommand a_commandInfo )
  {
    // Unlike most command builders, this one does not start from getCommandInfo(SimpleCommand). It
    // writes a TEXTCOMMAND root with no TYPE attribute.
    Element commandElement = createElement( "TEXTCOMMAND" );
    commandElement.setAttribute( "ID", a_commandInfo.getCommandId() );
    // TEXT and TEXTCODE are each written only when present, and both are passed through sanitize.
    // A command with neither produces a bare TEXTCOMMAND carrying only its ID.
    if ( a_commandInfo.getText() != null )
    {
      String value = sanitize(a_commandInfo.getText());
      XmlUtil.createChildElement( commandElement, "TEXT" ).setTextContent( value );
    }
    if ( a_commandInfo.getTextCode() != null )
    {
      String value = sanitize(a_commandInfo.getTextCode());
      XmlUtil.createChildElement( commandElement, "TEXTCODE" ).setTextContent( value );
    }
    return commandElement;
  }

  /**
   * Adds the 4GL command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the 4GL command info
   */
  private Element getCommandInfo( FourGLCommand a_commandInfo )
  {
    // Starts from the COMMAND element with ID and optional TYPE, then adds the tuples, VALUE and
    // filter.
    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );
    // Each selected tuple becomes a TUPLE child. For example, tuples 3 and 7 give TUPLES
    // containing TUPLE NUMBER="3" and TUPLE NUMBER="7". A null list writes no TUPLES element,
    // while an empty list writes an empty one.
    if ( a_commandInfo.getTuples() != null )
    {
      Element tuplesElement = XmlUtil.createChildElement( commandElement, "TUPLES" );
      for ( Integer tuple : a_commandInfo.getTuples() )
      {
        Element tupleElement = XmlUtil.createChildElement( tuplesElement, "TUPLE" );
        tupleElement.setAttribute( "NUMBER", Integer.toString( tuple ) );
      }
    }

    if ( a_commandInfo.getValue() != null )
    {
      commandElement.setAttribute( "VALUE", a_commandInfo.getValue() );
    }

    // The FILTER child is written only when filter info exists. NAME and PUBLIC are optional
    // attributes on it, and PUBLIC is written only as "TRUE".
    if ( a_commandInfo.getFilterInfo() != null )
    {
      FourGLCommand.FilterInfo filterInfo = a_commandInfo.getFilterInfo();
      Element filterElement = XmlUtil.createChildElement( commandElement, "FILTER" );

      if ( filterInfo.getFilterName() != null )
      {
        filterElement.setAttribute( "NAME", filterInfo.getFilterName() );
      }

      if ( filterInfo.isPublic() )
      {
        filterElement.setAttribute( "PUBLIC", "TRUE" );
      }

      if ( filterInfo.getFields() != null )
      {

        for ( FilterFieldInfo field : filterInfo.getFields() )
        {
          // Each filter field becomes a child element named after the field itself, so every field
          // name must be a legal XML element name.
          Element fieldElement = XmlUtil.createChildElement( filterElement, field.getName() );

          String operand = field.getOperator().name();
          // Case sensitivity is a filter-wide flag, but it is encoded on every field by prefixing
          // the operator's enum name with "!". An operator named op becomes "!op" on each field of
          // a case-sensitive filter.
          if ( filterInfo.isCaseSensitive() )
          {
            operand = "!" + operand;
          }
          fieldElement.setAttribute( "OPERAND", operand );

          // The sanitized value is always written. FORMAT is added only when the field has one.
          String value = sanitize(field.getValue());
          fieldElement.setAttribute( "VALUE", value );

          if ( field.getFormat() != null )
          {
            fieldElement.setAttribute( "FORMAT", field.getFormat() );
          }
        }
      }
    }

    return commandElement;
  }

  /**
   * Adds the satellite activate command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the satellite activate command info
   */
  private Element getCommandInfo( SatelliteActivateCommand a_commandInfo )
  {
    // The assertion is checked only when assertions are enabled. The satellite id is written as
    // SID on a SATELLITE child of the COMMAND element.
    assert a_commandInfo.getSatelliteId() != null;

    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );
    Element satElement = XmlUtil.createChildElement( commandElement, "SATELLITE" );
    satElement.setAttribute( "SID", a_commandInfo.getSatelliteId() );

    return commandElement;
  }

  /**
   * Adds the option command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the option command info
   */
  private Element getCommandInfo( SelectOptionCommand a_commandInfo )
  {
    assert a_commandInfo.getOptionId() != null;

    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );
    Element optionElement = XmlUtil.createChildElement( commandElement, "OPTION" );
    optionElement.setAttribute( "ID", a_commandInfo.getOptionId() );

    // REMEMBER is written only as "Y" and is left out entirely when not set.
    if ( a_commandInfo.isRemember() )
    {
      optionElement.setAttribute( "REMEMBER", "Y" );
    }

    return commandElement;
  }

  /**
   * Adds tab folder activate command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the tab folder activate command info
   */
  private Element getCommandInfo( TabActivateCommand a_commandInfo )
  {
    // Tab folders are expected to be numbered from 1 upward. The number is written as the NUMBER
    // attribute of a TABFOLDER child.
    assert a_commandInfo.getTabFolder() > 0;

    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );
    Element tabElement = XmlUtil.createChildElement( commandElement, "TABFOLDER" );
    tabElement.setAttribute( "NUMBER", Integer.toString( a_commandInfo.getTabFolder() ) );

    return commandElement;
  }

  /**
   * toggles current quickflow, basically switches between the old and existing quickflow
   * 
   * @param a_commandInfo
   *          the subclass instance with the quickflow command info
   */
  private Element getCommandInfo( ToggleQuickFlowCommand a_commandInfo )
  {
    assert a_commandInfo.getQFlowState() != null;
    assert a_commandInfo.getQFlowCommandId() != null;

    // The quickflow command id goes into CMD.ID, alongside the ID that the base COMMAND element
    // already carries. The state is written with its toString form.
    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );
    commandElement.setAttribute( "CMD.ID", a_commandInfo.getQFlowCommandId() );
    commandElement.setAttribute( "QFLOWSTATE", a_commandInfo.getQFlowState().toString() );
    return commandElement;
  }

  /**
   * Adds the standard or form command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the standard or form command info
   */
  private Element getCommandInfo( SimpleCommand a_commandInfo )
  {
    // Base builder for every COMMAND element. The specialized command builders cast their argument
    // to SimpleCommand to reach it.
    Element commandElement = createElement( "COMMAND" );

    CommandId id = a_commandInfo.getCommandId();
    commandElement.setAttribute( "ID", id.getName() );

    String type = a_commandInfo.getCallType();
    if ( type != null )
    {
      commandElement.setAttribute( "TYPE", type );
    }

    // For FORM ids, TYPE is overwritten with "FORM", replacing any call type set just above.
    // STANDARD ids keep the call type. Any other id type adds nothing and fails only when
    // assertions are enabled.
    switch ( id.getType() )
    {
      case STANDARD:
        break; // no need to add anything
      case FORM:
        commandElement.setAttribute( "TYPE", "FORM" );
        break;
      default:
        assert false; // NYI
        break;
    }
    return commandElement;
  }

  /**
   * Adds the GBF command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the GBF command info
   */
  private Element getCommandInfo( GBFCommand a_commandInfo )
  {
    // GBF commands use their own GBFCOMMAND root and do not go through
    // getCommandInfo(SimpleCommand), so the command type is written as TYPE directly.
    Element commandElement = createElement( "GBFCOMMAND" );

    GBFCommand.Type type = a_commandInfo.getCommandType();
    commandElement.setAttribute( "TYPE", type.toString() );

    // FUNCTION commands name their object through ITEM_ID on the command element. Every other type
    // writes a TARGET child with OBJECTID instead.
    if ( type == GBFCommand.Type.FUNCTION )
    {
      commandElement.setAttribute( "ITEM_ID", a_commandInfo.getObjectId() );
    }
    else
    {
      Element targetElement = XmlUtil.createChildElement( commandElement, "TARGET" );
      targetElement.setAttribute( "OBJECTID", a_commandInfo.getObjectId() );
    }

    if ( a_commandInfo.getSelection() != null )
    {
      Element nodesElement = XmlUtil.createChildElement( commandElement, "NODES" );

      Collection<String> ids = a_commandInfo.getSelection();
      // A null selection writes no NODES element at all. An empty selection gets "0" added to the
      // collection returned by getSelection, so the loop writes a single NODE with OBJECTID "0".
      if ( ids.isEmpty() )
      {
        ids.add( "0" ); // add at least one node, even if the selection is empty
      }

      for (String id : ids)
      {
        XmlUtil.createChildElement( nodesElement, "NODE" ).setAttribute( "OBJECTID", id );
      }
    }
    return commandElement;
  }

  /**
   * Adds the WEB.UI.workbench command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the workbench command info
   */
  private Element getCommandInfo( WorkbenchCommand a_commandInfo )
  {
    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );

    Element parametersElement = XmlUtil.createChildElement( commandElement, "PARAMETERS" );

    // Each workbench parameter becomes an attribute of PARAMETERS named by its key, so keys must
    // be legal attribute names. PARAMETERS is written even for an empty map.
    Set<Map.Entry<String, String>> set = a_commandInfo.getParameters().entrySet();
    for ( Map.Entry<String, String> entry : set )
    {
      parametersElement.setAttribute( entry.getKey(), entry.getValue() );
    }
    return commandElement;
  }

  /**
   * Adds the gantt command info to the call info.
   * 
   * @param a_commandInfo
   *          the subclass instance with the gantt command info
   */
  private Element getCommandInfo( GanttCommand a_commandInfo )
  {
    Element commandElement = getCommandInfo( ( SimpleCommand )a_commandInfo );

    // CONTEXT always holds both ACTIVITIES and RESOURCES, even when nothing is selected. Each id
    // from the two iterators becomes one ACTIVITY or RESOURCE child with an ID attribute.
    Element contextElement = XmlUtil.createChildElement( commandElement, "CONTEXT" );
    Element acts           = XmlUtil.createChildElement( contextElement, "ACTIVITIES" );
    Element ress           = XmlUtil.createChildElement( contextElement, "RESOURCES" );

    Iterator<String> selectedActs = a_commandInfo.getSelectedActivities();

    while ( selectedActs.hasNext() )
    {
      Element act = XmlUtil.createChildElement( acts, "ACTIVITY" );
      act.setAttribute( "ID", selectedActs.next() );
    }    
    
    Iterator<String> selectedRess = a_commandInfo.getSelectedResources();

    while ( selectedRess.hasNext() )
    {
      Element res = XmlUtil.createChildElement( ress, "RESOURCE" );
      res.setAttribute( "ID", selectedRess.next() );
    }    
    
    return commandElement;
  }

  
  /**
   * Adds the generic event info to the call info.
   * 
   * @param a_event
   *          the subclass instance with the generic event info
   */
  private Element getEventInfo( SimpleEvent a_event )
  {
    // Base builder for EVENT elements, used by every event except drags. ID is always written, and
    // TYPE only when a call type is set.
    Element element = createElement( "EVENT" );
    element.setAttribute( "ID", a_event.getId() );

    String type = a_event.getCallType();
    if ( type != null )
    {
      element.setAttribute( "TYPE", type );
    }
    return element;
  }

  private Element getEventInfo( FocusEvent a_event )
  {
    // FOCUSFROM is always written, and is empty when there is no source field. FOCUSTO is added
    // only when the event has a focus target.
    Element element = getEventInfo( ( SimpleEvent )a_event );

    addFocusFromElement( element, a_event.getFrom() );

    if ( a_event.getTo() != null )
    {
      // The source field name is handed on so that addFocusToElement can decide whether the
      // pending state applies.
      String from = a_event.getFrom() == null ? null : a_event.getFrom().getField();
      addFocusToElement( element, from, a_event.getTo(), a_event.getSessionId() );
    }
    return element;
  }

  private Element getEventInfo( ZoomEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );
    // Zoom events reuse the change format: a TUPLE with a child named after the field. The change
    // info must be non-null because addChangeElement dereferences it.
    addChangeElement( element, a_event.getChangeInfo() );
    return element;
  }

  private Element getEventInfo( ChangeEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );

    // The changed field is written first, then the focus target. The changed field's name serves
    // as the focus source when deciding the pending state.
    addChangeElement( element, a_event.getInfo() );

    if ( a_event.getFocus() != null )
    {
      String from = a_event.getInfo() == null ? null : a_event.getInfo().getField();
      addFocusToElement( element, from, a_event.getFocus(), a_event.getSessionId() );
    }
    return element;
  }

  private Element getEventInfo( GanttEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );
    // TYPE is the enum constant name with underscores turned into dots, so activity_moved becomes
    // "activity.moved". This overwrites any TYPE set by the SimpleEvent builder.
    element.setAttribute( "TYPE", a_event.getType().toString().replace( '_', '.' ) );

    // Each case chooses which child to add and how item id, arg1 and arg2 map onto its attributes.
    // Constants without a case here add no child.
    switch ( a_event.getType() )
    {
      case activity_action_performed:
      case activity_deleted:
      {
        Element activity = XmlUtil.createChildElement( element, "ACTIVITY" );
        activity.setAttribute( "ID", a_event.getItemId() );
        break;
      }
      case activity_moved:
      {
        Element activity = XmlUtil.createChildElement( element, "ACTIVITY" );
        activity.setAttribute( "ID", a_event.getItemId() );
        // arg1 and arg2 carry the new start and end as strings. DATEFORMAT gives the unpadded
        // day-month-year and hour:minute:second pattern they are written in.
        activity.setAttribute( "DATEFORMAT", "d-M-yyyy H:m:s" );
        activity.setAttribute( "NEWSTART", a_event.getArg1() );
        activity.setAttribute( "NEWEND", a_event.getArg2() );
        break;
      }
      case reservation_deleted:
      {
        Element reservation = XmlUtil.createChildElement( element, "RESERVATION" );
        reservation.setAttribute( "ACTIVITY", a_event.getItemId() );
        reservation.setAttribute( "RESOURCE", a_event.getArg1() );
        break;
      }
      case reservation_changed:
      {
        Element reservation = XmlUtil.createChildElement( element, "RESERVATION" );
        reservation.setAttribute( "ACTIVITY", a_event.getItemId() );
        reservation.setAttribute( "OLDRESOURCE", a_event.getArg1() );
        reservation.setAttribute( "NEWRESOURCE", a_event.getArg2() );
        break;
      }
      case constraint_deleted:
      {
        Element constraint = XmlUtil.createChildElement( element, "CONSTRAINT" );
        // For constraints the item id is written as the constraint TYPE, with arg1 and arg2 as
        // FROM and TO.
        constraint.setAttribute( "TYPE", a_event.getItemId() );
        constraint.setAttribute( "FROM", a_event.getArg1() );
        constraint.setAttribute( "TO", a_event.getArg2() );
        break;
      }
      case resource_deleted:
      {
        XmlUtil.createChildElement( element, "RESOURCE" ).setAttribute( "ID", a_event.getItemId() );
        break;
      }
      case gantt_timerange_changed:
      case schedule_timerange_changed:
      {
        Element timeRange = XmlUtil.createChildElement( element, "TIMERANGE" );
        // Both time range events share this layout: START from arg1 and END from arg2, in the same
        // date pattern used for moved activities.
        timeRange.setAttribute( "DATEFORMAT", "d-M-yyyy H:m:s" );
        timeRange.setAttribute( "START", a_event.getArg1() );
        timeRange.setAttribute( "END", a_event.getArg2() );
        break;
      }
    }

    return element;
  }

  private Element getEventInfo( SelectEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );

    // String.valueOf on the boolean flags writes "true" or "false". These are lower case, unlike
    // the "TRUE" values used elsewhere in this class.
    element.setAttribute( "SHIFTKEY", String.valueOf( a_event.isShiftKey() ) );

    element.setAttribute( "CTRLKEY", String.valueOf( a_event.isCtrlKey() ) );

    Element tuplesElement = XmlUtil.createChildElement( element, "TUPLES" );
    // One TUPLE child is written per selected tuple number. TUPLES is written even when nothing is
    // selected.
    for ( int tuple : a_event.getTuples() )
    {
      Element tupleElement = XmlUtil.createChildElement( tuplesElement, "TUPLE" );
      tupleElement.setAttribute( "NUMBER", Integer.toString( tuple ) );
    }
    return element;
  }

  private Element getEventInfo( ResizeEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );

    // For resizes, TUPLES has no children; the visible line and tuple counts travel as its LINES
    // and TUPLES attributes.
    Element tuplesElement = XmlUtil.createChildElement( element, "TUPLES" );
    tuplesElement.setAttribute( "LINES", String.valueOf( a_event.getLines() ) );
    tuplesElement.setAttribute( "TUPLES", String.valueOf( a_event.getTuples() ) );
    return element;
  }

  private Element getEventInfo( ScrollEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );
    Element tuplesElement = XmlUtil.createChildElement( element, "TUPLES" );
    // Scrolling reuses the TUPLES element, carrying only the scroll count as SCROLLTIMES.
    tuplesElement.setAttribute( "SCROLLTIMES", String.valueOf( a_event.getTimes() ) );
    return element;
  }

  private Element getEventInfo( KeyEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );

    // Key and state are written with String.valueOf, so they arrive as the decimal or text form of
    // whatever the getters return.
    element.setAttribute( "KEY", String.valueOf( a_event.getKey() ) );
    element.setAttribute( "STATE", String.valueOf( a_event.getState() ) );
    return element;
  }

  private Element getEventInfo( DragEvent a_event )
  {
    // <DRAGEVENT>
    // <SOURCE>
    // <NODES>
    // <NODE OBJECTID=”C1”/>
    // <NODE OBJECTID=”C2”/>
    // </NODES>
    // </SOURCE>
    // <TARGET SESSIONID=”Main (8)” OBJECTID=”C2”/>
    // </DRAGEVENT>

    Element element = createElement( "DRAGEVENT" );

    // SOURCE is always present. NODES is added only when at least one dragged node id exists.
    Element source = XmlUtil.createChildElement( element, "SOURCE" );
    String[] nodes = a_event.getNodes();
    if ( nodes != null && nodes.length > 0 )
    {
      Element nodesElement = XmlUtil.createChildElement( source, "NODES" );
      for (String id : nodes)
      {
        XmlUtil.createChildElement( nodesElement, "NODE" ).setAttribute( "OBJECTID", id );
      }
    }

    Element target = XmlUtil.createChildElement( element, "TARGET" );
    // SESSIONID is always set. OBJECTID is left out when the target node id is null or empty,
    // which marks a drop on the session rather than on a node.
    target.setAttribute( "SESSIONID", a_event.getTargetSessionId() );
    String nodeId = a_event.getTargetNodeId();
    if ( nodeId != null && !nodeId.isEmpty() )
    {
      target.setAttribute( "OBJECTID", nodeId );
    }
    
    return element;
  }

  private Element getEventInfo( PersonalizeEvent a_event )
  {
    Element element = getEventInfo( ( SimpleEvent )a_event );

    // The personalization data is written by the helper on SaveCustomizationsCall, so this event
    // and that call share one layout format.
    SaveCustomizationsCall.appendPersonalizationData( element, a_event.getData() );

    return element;
  }
  
  private Element getEventInfo( PersonalizeGanttEvent a_event )
  {
    // <EVENT ID="GANTTLAYOUT" TYPE="PERSONALIZE.GANTT">
    //   <LAYOUT>
    //     <VIEW>
    //       <GANTT SPLIT="30">
    //         <COLUMN ID="BASE" SIZE="30"/>
    //         <COLUMN ID="BASE" SIZE="30"/>
    //         <COLUMN ID="BASE" SIZE="30"/>
    //       </GANTT>
    //       <SCHEDULE SPLIT="70">
    //         <COLUMN ID="BASE" SIZE="30"/>
    //         <COLUMN ID="BASE" SIZE="30"/>
    //         <COLUMN ID="BASE" SIZE="30"/>
    //       </SCHEDULE>
    //     </VIEW>
    //   </LAYOUT>
    // </EVENT>
    
    Element element = getEventInfo( ( SimpleEvent )a_event );

    Element layout = XmlUtil.createChildElement( element, "LAYOUT" );
    Element view   = XmlUtil.createChildElement( layout, "VIEW" );
    
    // Each size entry named "SPLIT" becomes the SPLIT attribute of GANTT, and every other entry
    // becomes a COLUMN. For example, entries SPLIT 30 and BASE 30 give GANTT SPLIT="30" with one
    // COLUMN ID="BASE" SIZE="30". A later SPLIT entry overwrites an earlier one. A null list
    // writes no GANTT element.
    if ( a_event.getGanttSizes() != null )
    {
      Element gantt = XmlUtil.createChildElement( view, "GANTT" );

      for ( int i = 0; i < a_event.getGanttSizes().size(); i++ )
      {
        // The list is read by index and each element is cast, so every entry must be a
        // Schedule.ColSize.
        Schedule.ColSize size = ( Schedule.ColSize )a_event.getGanttSizes().get( i );
        if ( size.getName().equals("SPLIT") )
        {
          gantt.setAttribute("SPLIT", size.getSize() + "");
        }
        else
        {
          Element col = XmlUtil.createChildElement( gantt, "COLUMN" );
          col.setAttribute( "ID", size.getName() );
          col.setAttribute( "SIZE" , size.getSize() + "" );
        }
      }
    }
    
    // Schedule sizes follow the same rules but go under a SCHEDULE element, which is held in a
    // variable named gantt.
    if ( a_event.getScheduleSizes() != null )
    {
      Element gantt = XmlUtil.createChildElement( view, "SCHEDULE" );

      for ( int i = 0; i < a_event.getScheduleSizes().size(); i++ )
      {
        Schedule.ColSize size = ( Schedule.ColSize )a_event.getScheduleSizes().get( i );
        if ( size.getName().equals("SPLIT") )
        {
          gantt.setAttribute("SPLIT", size.getSize() + "");
        }
        else
        {
          Element col = XmlUtil.createChildElement( gantt, "COLUMN" );
          col.setAttribute( "ID", size.getName() );
          col.setAttribute( "SIZE" , size.getSize() + "" );
        }
      }
    }

    return element;
  }
  
  private Element getAnswerInfo( SimpleAnswer a_answer )
  {
    // Every answer builder starts from this empty ANSWER element.
    return createElement( "ANSWER" );
  }

  private Element getAnswerInfo( FileDownloadAnswer a_answer )
  {
    // Download answers only release their handles from the store before the call and add nothing
    // to the XML. A null handle array is skipped.
    if ( a_answer.getHandles() != null )
    {
      for (int handle : a_answer.getHandles())
      {
        m_handleStore.removeObject( handle );
      }
    }
    return getAnswerInfo( ( SimpleAnswer )a_answer );
  }

  private Element getAnswerInfo( FileUploadAnswer a_answer )
  {
    // The resource is looked up first, and then its handle is removed regardless of the resource's
    // type. So the same upload handle cannot be resolved again afterwards.
    Resource resource = m_handleStore.getObjectFromHandle( a_answer.getHandle() );
    m_handleStore.removeObject( a_answer.getHandle() );

    Element element = getAnswerInfo( ( SimpleAnswer )a_answer );

    // Only BackendUploadFile resources produce FILE children. Otherwise the ANSWER stays empty.
    if ( resource != null && resource instanceof BackendUploadFile )
    {
      BackendUploadFile fileInfo = ( BackendUploadFile )resource;
      ArrayList<BackendFileItem> items = fileInfo.getUploadAnswer();
      // The uploaded items are read before the dialog is marked as ended.
      fileInfo.setDialogEnded();
      for (BackendFileItem item : items )
      {
        // One FILE element is written per uploaded item, carrying the server-side path, the
        // original file name and the content type.
        Element fileElement = XmlUtil.createChildElement( element, "FILE" );
        fileElement.setAttribute( "REMOTEFILE", item.getServerFile() );
        fileElement.setAttribute( "LOCALFILE", item.getName() );
        fileElement.setAttribute( "MIME", item.getContentType() );
      }
    }
    return element;
  }

  private Element getAnswerInfo( OpenUrlAnswer a_answer )
  {
    Element element = getAnswerInfo( ( SimpleAnswer )a_answer );

    // The OPENURL result is always written. PARAMETERS is added only for a non-empty map, with
    // each key used as an attribute name.
    XmlUtil.createChildElement( element, "OPENURL" ).setAttribute( "RESULT", String.valueOf( a_answer.getResult() ) );

    Map<String, String> parameters = a_answer.getParameters();
    if ( parameters != null && parameters.size() > 0 )
    {
      Element parametersElement = XmlUtil.createChildElement( element, "PARAMETERS" );

      Set<Map.Entry<String, String>> set = parameters.entrySet();
      for ( Map.Entry<String, String> entry : set )
      {
        parametersElement.setAttribute( entry.getKey(), entry.getValue() );
      }
    }
    return element;
  }

  private Element getAnswerInfo( ColorPickerAnswer a_answer )
  {
    Element element = getAnswerInfo( ( SimpleAnswer )a_answer );
    // The colour string is passed through as given, without sanitize or reformatting.
    XmlUtil.createChildElement( element, "CHOOSECOLOR" ).setAttribute( "COLOR", a_answer.getColor() );
    return element;
  }

  private Element getAnswerInfo( ChooseDateAnswer a_answer )
  {
    Element element = getAnswerInfo( ( SimpleAnswer )a_answer );
    // The date string is passed through as given, with no format attribute.
    XmlUtil.createChildElement( element, "CHOOSEDATE" ).setAttribute( "DATE", a_answer.getDate() );
    return element;
  }
  
  private Element getAnswerInfo( LookupAnswer a_answer )
  {
    Element answerElement = getAnswerInfo( ( SimpleAnswer )a_answer );

    // Each user becomes a USER element. Tenant is written only when non-empty, so getTenant is
    // expected to return a non-null string.
    for ( LookupUser user : a_answer.getUsers() )
    {
      Element userElement = XmlUtil.createChildElement( answerElement, "USER" );
      userElement.setAttribute(  "CommonName", user.getCommonName() );
      userElement.setAttribute(  "EmailAddress", user.getEmailAddress() );
      userElement.setAttribute(  "Identity2", user.getIdentity2() );
      if ( !user.getTenant().isEmpty() )
      {
        userElement.setAttribute(  "Tenant", user.getTenant() );
      }
    }

    return answerElement;
  }
  
  private Element getAnswerInfo( IfsAddMasterDataAnswer a_answer )
  {
    Element answerElement = getAnswerInfo( ( SimpleAnswer )a_answer );

    List<IfsMasterDataError> errors = a_answer.getErrors();
    // An empty error list still sends one empty IFS_ADD_MASTERDATA_ERROR element. Otherwise each
    // error gets its own element, with optional type and item attributes and the message as text.
    if ( errors.isEmpty() )
    {
      XmlUtil.createChildElement( answerElement, "IFS_ADD_MASTERDATA_ERROR" );
    }
    else
    {
      for ( IfsMasterDataError error : errors )
      {
        Element errorElement = XmlUtil.createChildElement( answerElement, "IFS_ADD_MASTERDATA_ERROR" );
        if ( !error.getType().isEmpty() )
        {
          errorElement.setAttribute(  "type", error.getType() );
        }
        if ( !error.getItem().isEmpty() )
        {
          errorElement.setAttribute(  "item", error.getItem() );
        }
        errorElement.setTextContent( error.getMessage() );
      }
    }

    return answerElement;
  }

  private void addChangeElement( Element eventElement, ChangeInfo a_changeEventInfo )
  {
    // Builds a TUPLE holding a child named after the changed field, whose text is the sanitized
    // value. For example, tuple 2, field F and value "abc" give TUPLE NUMBER="2" containing F with
    // text "abc". Date fields also get FORMAT "yyyymmdd".
    Element tupleElement = XmlUtil.createChildElement( eventElement, "TUPLE" );
    tupleElement.setAttribute( "NUMBER", Integer.toString( a_changeEventInfo.getTuple() ) );
    String value = sanitize(a_changeEventInfo.getValue());
    Element fieldElement = XmlUtil.createChildElementWithText( tupleElement, a_changeEventInfo.getField(), value );
    if ( a_changeEventInfo.isDate() )
    {
      fieldElement.setAttribute( "FORMAT", "yyyymmdd" );
    }
  }

  private void addFocusFromElement( Element eventElement, FocusInfo a_focusInfo )
  {
    // FOCUSFROM stays empty when there is no focus info or no source field. Otherwise it holds a
    // TUPLE with an empty child named after the field.
    Element fromElement = XmlUtil.createChildElement( eventElement, "FOCUSFROM" );

    if ( a_focusInfo != null && a_focusInfo.getField() != null )
    {
      Element tupleElement = XmlUtil.createChildElement( fromElement, "TUPLE" );
      tupleElement.setAttribute( "NUMBER", Integer.toString( a_focusInfo.getTuple() ) );
      XmlUtil.createChildElement( tupleElement, a_focusInfo.getField() );
    }
  }

  private Element addFocusToElement( Element eventElement, String fieldFrom, FocusInfo focusTo, String sessionId )
  {
    Element toElement = XmlUtil.createChildElement( eventElement, "FOCUSTO" );

    // The pending state counts here only when a non-empty source field exists.
    final boolean pending = focusTo.isPending() && fieldFrom != null && !fieldFrom.isEmpty();

    // SESSIONID is written only when focus moves to a different session and the pending state does
    // not apply. With event session A and target session B it is written as "B". If the target is
    // pending and the source field is "F", it is left out.
    final boolean includeSessionId = ( focusTo.getSessionId() != null && !focusTo.getSessionId().equals( sessionId )
        && !pending );
    if ( includeSessionId )
    {
      toElement.setAttribute( "SESSIONID", focusTo.getSessionId() );
    }

    if ( focusTo.getField() != null )
    {
      Element tupleElement = XmlUtil.createChildElement( toElement, "TUPLE" );
      tupleElement.setAttribute( "NUMBER", Integer.toString( focusTo.getTuple() ) );
      XmlUtil.createChildElement( tupleElement, focusTo.getField() );
    }

    // TABBING is always written. DIR follows only when tabbing, and is BACK when shift is held,
    // otherwise FORWARD.
    if ( focusTo.isTabbing() )
    {
      toElement.setAttribute( "TABBING", "TRUE" );

      if ( focusTo.isShift() )
      {
        toElement.setAttribute( "DIR", "BACK" );
      }
      else
      {
        toElement.setAttribute( "DIR", "FORWARD" );
      }
    }
    else
    {
      toElement.setAttribute( "TABBING", "FALSE" );
    }

    // PENDING is written whenever the target is pending, even when the missing source field kept
    // the pending state from suppressing SESSIONID above.
    if ( focusTo.isPending() )
    {
      toElement.setAttribute( "PENDING", "TRUE" );
    }
    return toElement;
  }

  /**
   * Creates the common CALLINFO element and adds the sessionid.
   * 
   * @param a_eventInfo
   *          containing the session id
   * @return the new CALLINFO element
   */
  private Element getCommonStart( CallInfoBase a_eventInfo, final String a_webuiId )
  {
    // VERSION and SESSIONID are always set. StringUtils.isNotEmpty skips WEBUIID for both null and
    // empty ids. FLOAT is written only as "TRUE" and only for floating calls.
    Element callInfoElement = createElement( "CALLINFO" );
    callInfoElement.setAttribute( "VERSION", "1.1" );
    callInfoElement.setAttribute( "SESSIONID", a_eventInfo.getSessionId() );
    if ( StringUtils.isNotEmpty( a_webuiId ) )
    {
      callInfoElement.setAttribute( "WEBUIID" , a_webuiId );
    }
    if ( a_eventInfo.isFloat() )
    {
      callInfoElement.setAttribute( "FLOAT", "TRUE" );
    }
    return callInfoElement;
  }
}
