/*
 * A command object that carries an int array of tuples, an optional filter description and a
 * string value, and routes itself to the visitor through accept. The nested FilterInfo bundles a
 * filter's name, its public and case-sensitive flags, and its field list. Values enter FilterInfo
 * only through its constructor. The command's own values are set later through setters, so any of
 * them can still be null when it is read.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.FilterFieldInfo;
import com.branerix.gwtui.shared.Visitor;

import java.io.Serializable;
import java.util.ArrayList;

public class FourGLCommand extends SimpleCommand 
{
  public static final class FilterInfo implements Serializable
  {

    public String getFilterName()
    {
      return m_filterName;
    }

    public boolean isPublic()
    {
      return m_public;
    }

    public boolean isCaseSensitive()
    {
      return m_caseSensitive;
    }

    public ArrayList<FilterFieldInfo> getFields()
    {
      return m_fields;
    }

    /**
     * Leaves every field at its default, so getFilterName and getFields return null and both flags
     * return false.
     */
    private FilterInfo()
    {
    }

    public FilterInfo(final String filterName, final boolean isPublic, final boolean isCaseSensitive, final ArrayList<FilterFieldInfo> fields)
    {
      m_filterName = filterName;
      m_public = isPublic;
      m_caseSensitive = isCaseSensitive;
      // The list reference is stored as given, and getFields hands back that same list, so changes
      // a caller makes to it show up in this FilterInfo.
      m_fields = fields;
    }

    private String m_filterName;
    private boolean m_public;
    private boolean m_caseSensitive;
    private ArrayList<FilterFieldInfo> m_fields;
  }

  protected FourGLCommand() {}

  public FourGLCommand(String a_sessionId, CommandId a_commandId){
    super(a_sessionId, a_commandId);
  }
  
  public int[] getTuples()
  {
    return m_tuples;
  }
  public void setTuples(int[] a_tuples)
  {
    // The array is stored, not copied, so later writes to the caller's array are seen through
    // getTuples.
    m_tuples = a_tuples;
  }
  public FilterInfo getFilterInfo()
  {
    return m_filterInfo;
  }
  public void setFilterInfo(FilterInfo a_filterInfo)
  {
    m_filterInfo = a_filterInfo;
  }
  public void setValue(String a_value)
  {
    m_value = a_value;
  }
  public String getValue()
  {
    return m_value;
  }
  
  @Override
  public void accept(Visitor a_visitor) {
    // Passing this picks the visit overload for FourGLCommand at compile time, which is how a
    // visitor tells this command apart from other commands.
    a_visitor.visit(this);
  }
  
  private int[] m_tuples;
  private FilterInfo m_filterInfo;
  private String m_value;
}
