/*
 * An event that carries the current column sizes of the Gantt part and of the schedule part as two
 * separate lists, sent under the event name onpersonalize. Both lists are stored and returned by
 * reference, not copied.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.component.shared.Schedule;
import com.branerix.gwtui.shared.Visitor;

import java.util.List;

public class PersonalizeGanttEvent extends SimpleEvent {

    protected PersonalizeGanttEvent() {
    }

    public PersonalizeGanttEvent(String sessionId, List<Schedule.ColSize> ganttSizes, List<Schedule.ColSize> scheduleSizes) {
        super(sessionId, "onpersonalize");
        m_ganttSizes = ganttSizes;
        m_scheduleSizes = scheduleSizes;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public List<Schedule.ColSize> getGanttSizes() {
        return m_ganttSizes;
    }

    public List<Schedule.ColSize> getScheduleSizes() {
        return m_scheduleSizes;
    }

    private List<Schedule.ColSize> m_ganttSizes;
    private List<Schedule.ColSize> m_scheduleSizes;
}
