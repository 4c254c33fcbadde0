/*
 * An event that reports a Gantt change as one Type plus an item id and two free string arguments.
 * All instances go to the superclass under the same event name, so listeners tell them apart by
 * getType. The arguments' meaning depends on the type.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

public class GanttEvent extends SimpleEvent {
  public enum Type {
    activity_action_performed,
    activity_moved,

    reservation_changed,
    reservation_deleted,

    constraint_deleted,
    activity_deleted,
    resource_deleted,
    
    gantt_timerange_changed,
    schedule_timerange_changed
  }

  /**
   * A day-month-year, hour:minute:second pattern in which single-letter fields mean values are not
   * zero-padded.
   */
  public static final String DATE_FORMAT = "d-M-yyyy H:m:s";

  protected GanttEvent() {}

  public GanttEvent(String a_sessionId, Type a_type, String a_itemId, String a_arg1, String a_arg2) {
    // The event name is fixed for every GanttEvent whatever its type, so the Type field alone
    // separates the cases.
    super(a_sessionId, "plcm.event");
    m_type = a_type;
    m_itemId = a_itemId;
    m_arg1 = a_arg1;
    m_arg2 = a_arg2;
  }

  public Type getType() { return m_type; }
  public String getItemId() { return m_itemId; }
  public String getArg1() { return m_arg1; }
  public String getArg2() { return m_arg2; }

  @Override
  public void accept(Visitor a_visitor) {
    a_visitor.visit(this);
  }

  private Type m_type;
  private String m_itemId;
  private String m_arg1;
  private String m_arg2;

}
