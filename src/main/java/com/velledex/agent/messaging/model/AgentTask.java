/*
 * Pairs a task name string with an instruction list kept in insertion order; getInstructionList
 * returns that live list, not a copy.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentTask {
	private List instructionList;
	private String taskEnum;
	
	public AgentTask(String taskEnum){
	    instructionList = new ArrayList();
		this.taskEnum = taskEnum;
	}
	public String getTaskEnum() {
		return this.taskEnum;
	}
		

	public void addInstruction(Instruction instruction){
		instructionList.add(instruction);
	}
	
	public List getInstructionList() {
		return this.instructionList;
	}


}
