/*
 * Declares one visit overload for each kind of call the browser client sends: answers to
 * questions, commands and events. A call object picks its overload by calling
 * a_visitor.visit(this) in its accept method. Java chooses the overload from the static type of
 * this, so a subclass reaches its own overload only if it overrides accept. A subclass that
 * doesn't override accept gets the overload of its nearest ancestor that does.
 */
package com.branerix.gwtui.shared;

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
import com.branerix.gwtui.shared.events.DragEvent;
import com.branerix.gwtui.shared.events.FocusEvent;
import com.branerix.gwtui.shared.events.GanttEvent;
import com.branerix.gwtui.shared.events.KeyEvent;
import com.branerix.gwtui.shared.events.PersonalizeEvent;
import com.branerix.gwtui.shared.events.PersonalizeGanttEvent;
import com.branerix.gwtui.shared.events.ResizeEvent;
import com.branerix.gwtui.shared.events.ScrollEvent;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.SimpleEvent;
import com.branerix.gwtui.shared.events.ZoomEvent;

/**
 * Handles each kind of call that the browser client sends for an ERP session.
 */
public interface Visitor
{
    /**
     * SimpleAnswer is the base of the other answer types here, so it receives any answer whose
     * class doesn't override accept. Adding a call type means adding an overload here, which every
     * implementing class must then supply.
     */
    void visit(SimpleAnswer a_call);

    void visit(ColorPickerAnswer a_call);

    void visit(ChooseDateAnswer a_call);

    void visit(FileDownloadAnswer a_call);

    void visit(FileUploadAnswer a_call);

    void visit(OpenUrlAnswer a_call);

    void visit(LookupAnswer a_call);

    void visit(IfsAddMasterDataAnswer a_call);

    void visit(DragEvent a_call);

    /**
     * GanttCommand extends SimpleCommand and overrides accept, so Gantt commands go to
     * visit(GanttCommand) rather than here.
     */
    void visit(SimpleCommand a_call);

    void visit(FourGLCommand a_call);

    /**
     * GBFCommand extends CallInfoBase directly, not SimpleCommand, and has its own overload.
     */
    void visit(GBFCommand a_call);

    void visit(ProgressCheckCommand a_call);

    void visit(SatelliteActivateCommand a_call);

    void visit(SelectOptionCommand a_call);

    void visit(TabActivateCommand a_call);

    void visit(TextCommand a_call);

    void visit(ToggleQuickFlowCommand a_call);

    void visit(WorkbenchCommand a_call);

    void visit(GanttCommand a_call);

    void visit(SimpleEvent a_call);

    void visit(ActivateEvent a_call);

    void visit(ChangeEvent a_call);

    void visit(GanttEvent a_call);

    void visit(FocusEvent a_call);

    void visit(KeyEvent a_call);

    void visit(ResizeEvent a_call);

    void visit(ScrollEvent a_call);

    void visit(SelectEvent a_call);

    void visit(ZoomEvent a_call);

    void visit(PersonalizeEvent a_call);

    void visit(PersonalizeGanttEvent a_call);
}
