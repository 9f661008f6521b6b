/*
 * Reverts the source object to a named snapshot as a workflow step. Only sources whose
 * managementServerType is VMWARE_VC are supported. The snapshot is looked up by its substituted
 * name and the first match is reverted. When nothing matches, a workflow error is recorded instead
 * of throwing.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.List;

public class RevertExecutor extends AbstractExecutor {

    @Override
    public void executeStep(long instanceId, WorkflowStepConfig data,
                            ManagedObjectReferenceWithProperties executingReference,
                            ManagedObjectReferenceWithProperties source,
                            ManagedObjectReferenceWithProperties request) throws ValvonoException {

        Constants.log.info("{} - Executing Revert Snapshot Step on {}", executingReference, source);

        // Comparing from the literal keeps a null type on the unsupported branch instead of
        // throwing.
        if ("VMWARE_VC".equals(source.getProperty("managementServerType"))) {
            String name = variables.substitute(data.getDataAsString("snapshot_name", ""));
            List<ManagedObjectReference> snapshots = getSnapshots(source.getId(), name);

            if (!snapshots.isEmpty()) {
                Constants.log.debug("Starting Delete Snapshot Task with the following params: name[{}]", name);
                // When names are duplicated, the revert targets whichever snapshot getSnapshots
                // returns first.
                tasks.revertToSnapshot(snapshots.get(0));
            } else {
                Constants.log.debug("No snapshot found for provided name \"{}\"", name);
                workflows.recordError(labels.getLabel("ERROR_NO_SNAPSHOT_WITH_NAME", name));
            }
        } else {
            // Other types log a warning here and record no workflow error.
            Constants.log.warn("No Revert Snapshot Support for {}", source.getProperty("managementServerType"));
        }


    }

}
