/*
 * Provides the common base for the snapshot step executors: the step-config keys they read, a
 * snapshot lookup, and the rule on which targets are accepted. A subclass reads its settings with
 * the protected key constants and can use getSnapshots to find stored snapshot objects of a VM.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.FilteringCriterion;
import com.valvono.workflow.plugin.model.SortingCriterion;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractExecutor extends StepPluginExecutor {

    protected static final String SNAPSHOT_NAME = "snapshot_name";
    protected static final String SNAPSHOT_DESCRIPTION = "snapshot_description";
    protected static final String WITH_MEMORY = "with_memory";
    protected static final String QUIESCE = "quiesce";

    private static final String SNAPSHOTINFO_CREATE_TIME = "snapshotInfo:createTime";
    private static final String SNAPSHOTINFO_NAME = "snapshotInfo:name";

    /**
     * Queries the object model for VIRTUAL_MACHINE_SNAPSHOT objects whose snapshot name equals
     * name and whose vm.id equals vmId. Both filters must match, and results are sorted on
     * snapshot creation time.
     */
    protected List<ManagedObjectReference> getSnapshots(long vmId, String name) {
        Constants.log.debug("Getting snapshot \"{}\" for VM with Id \"{}\"", name, vmId);
        SortingCriterion timeSort = new SortingCriterion(SNAPSHOTINFO_CREATE_TIME, false);
        FilteringCriterion nameFilter = new FilteringCriterion(SNAPSHOTINFO_NAME, name, "EQUALS");
        FilteringCriterion vmFilter = new FilteringCriterion("vm.id", vmId, "EQUALS");
        return objectModel.getObjects(ManagedObjectType.VIRTUAL_MACHINE_SNAPSHOT, 1, -1, Arrays.asList(timeSort), Arrays.asList(nameFilter, vmFilter));
    }

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
        // A null target or any type other than VIRTUALMACHINE is rejected. The step config is not
        // consulted.
        return target != null && target.getType() == ManagedObjectType.VIRTUALMACHINE;
    }
}
