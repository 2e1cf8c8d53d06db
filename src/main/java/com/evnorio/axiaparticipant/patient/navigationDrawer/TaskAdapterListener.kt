package com.evnorio.axiaparticipant.patient.navigationDrawer

import com.evnorio.axiaparticipant.data.pojo.tasks.Target_
import com.evnorio.axiaparticipant.data.pojo.tasks.ToDoList

/**
 * Callbacks from AdapterTasks; positions are those captured when the row was bound.
 */
interface TaskAdapterListener {

    fun toDoClicked(taskId: String, taskPosition: Int, task: ToDoList)

    fun toDoContentClicked(target: Target_, taskId: String, taskPosition: Int, task: ToDoList)

    fun onReadTaskClicked(taskId: String, taskPosition: Int, task: ToDoList)
}
