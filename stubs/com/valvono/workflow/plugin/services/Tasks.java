/*
 * Runs each submitted task at once and stores its result, or a failed result with code -1 if it
 * throws; snapshot calls add, remove or mark snapshot objects in the object model.
 */
package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's task service. It runs a submitted plug-in task at once and keeps its
 * result; the VMware snapshot tasks act on the object model, which stands in for VMware.
 */
public class Tasks {

    public final Map<StepPluginTask, WorkflowTaskResult> results = new LinkedHashMap<>();
    private final ObjectModel objectModel;

    public Tasks(ObjectModel objectModel) {
        this.objectModel = objectModel;
    }

    public void submitTask(StepPluginTask task) {
        WorkflowTaskResult result;
        try {
            result = task.execute();
        } catch (Exception e) {
            result = new WorkflowTaskResult("", -1, false, e.toString(), "");
        }
        results.put(task, result);
    }

    public void createSnapshot(ManagedObjectReference vm, String name, String description, boolean memory, boolean quiesce) {
        objectModel.add(ManagedObjectType.VIRTUAL_MACHINE_SNAPSHOT, name, Map.of("snapshotInfo:name", name,
                "snapshotInfo:description", description, "snapshotInfo:createTime", Instant.now(),
                "snapshotInfo:memory", memory, "snapshotInfo:quiesced", quiesce, "vm.id", vm.getId()));
    }

    public void deleteSnapshot(ManagedObjectReference snapshot) {
        vmProperties(snapshot).remove("currentSnapshot", snapshot);
        objectModel.remove(snapshot);
    }

    public void revertToSnapshot(ManagedObjectReference snapshot) {
        vmProperties(snapshot).put("currentSnapshot", snapshot);
    }

    private Map<String, Object> vmProperties(ManagedObjectReference snapshot) {
        return objectModel.get((Long) objectModel.get(snapshot.getId()).getProperty("vm.id")).getProperties();
    }
}
