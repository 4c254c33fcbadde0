/*
 * Extends a simple command with the ids of the selected Gantt activities and resources, handed out
 * as iterators over the stored lists.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A command on the selected activities and resources of a Gantt chart, sent by the browser client.
 */
public class GanttCommand extends SimpleCommand
{
    private ArrayList<String> m_activities;
    private ArrayList<String> m_resources;

    public GanttCommand()
    {
    }

    public GanttCommand(String a_sessionId, CommandId a_commandId, ArrayList<String> a_activities, ArrayList<String> a_resources)
    {
        super(a_sessionId, a_commandId);
        m_activities = a_activities;
        m_resources = a_resources;
    }

    /**
     * Needs a list from the constructor: after the no-argument constructor the field is null and
     * this call throws a NullPointerException. Otherwise the iterator runs over the caller's own
     * list.
     */
    public Iterator<String> getSelectedActivities()
    {
        return m_activities.iterator();
    }

    /**
     * The same rule applies here for the resource list.
     */
    public Iterator<String> getSelectedResources()
    {
        return m_resources.iterator();
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
