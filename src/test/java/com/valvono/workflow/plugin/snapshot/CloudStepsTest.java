/*
 * Tests the AWS and Azure snapshot steps. Each test registers a target through WorkflowHost, runs
 * steps on it, and checks two things: the task result the step queued and the state StandInCloud
 * now holds. StandInCloud keeps its maps in static fields, so they are shared by every test in the
 * JVM. For that reason each test gives its target its own name, which yields its own volume or VM
 * id, and reads back only the entries for that id.
 */
package com.valvono.workflow.plugin.snapshot;

import cloud.StandInCloud;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;
import com.valvono.workflow.plugin.WorkflowHost;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The snapshot steps on AWS and Azure targets, run through the stand-in host against the stand-in
 * cloud with the real SDKs.
 */
class CloudStepsTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh object
     * model, task results and errors. StandInCloud's state is not reset.
     */
    private final WorkflowHost host = new WorkflowHost();

    private WorkflowTaskResult run(String step, Map<String, String> data, ManagedObjectReference target) throws Exception {
        // The results are cleared first so that the step's result is the only one left to read. If
        // a step queued no result, next() throws NoSuchElementException. If it queued several,
        // only the first in the iteration order is returned.
        host.tasks.results.clear();
        host.runStep(step, data, target);
        return host.tasks.results.values().iterator().next();
    }

    private List<Map<String, String>> ec2Snapshots(String volume) {
        // Snapshots of other tests stay in the shared store, so they are filtered out by volume.
        // The store is a LinkedHashMap, so the list comes out oldest first.
        return StandInCloud.ec2Snapshots.values().stream().filter(s -> s.get("volumeId").equals(volume)).collect(Collectors.toList());
    }

    private List<String> ec2SnapshotNames(String volume) {
        // Names are read from the Name tag that CreateSnapshot stored under the key tag:Name. A
        // snapshot made without that tag shows up as null.
        return ec2Snapshots(volume).stream().map(s -> s.get("tag:Name")).collect(Collectors.toList());
    }

    @Test
    void awsCreateTagsTheSnapshotOfTheFirstVolumeWithItsName() throws Exception {
        // addTarget turns the name aws-create into instance i-aws-create and seeds the volume
        // vol-aws-create for it.
        ManagedObjectReference vm = host.addTarget("AMAZON_AWS", ManagedObjectType.VIRTUALMACHINE, "aws-create");

        WorkflowTaskResult result = run("create", Map.of("snapshot_name", "nightly", "snapshot_description", "before upgrade"), vm);

        Map<String, String> snapshot = ec2Snapshots("vol-aws-create").get(0);
        assertEquals(List.of("nightly", "before upgrade"), List.of(snapshot.get("tag:Name"), snapshot.get("description")));
        // The snapshot id comes from a counter that login tokens also advance, so it is read from
        // the store rather than written into the test.
        assertEquals(List.of(Constants.SUCCESS, true, "Snapshot " + snapshot.get("snapshotId") + " created"),
                List.of(result.code(), result.success(), result.message()));
    }

    @Test
    void awsDeleteByNameOrFirstAndItsErrorResults() throws Exception {
        ManagedObjectReference vm = host.addTarget("AMAZON_AWS", ManagedObjectType.VIRTUALMACHINE, "aws-delete");
        // With no snapshot yet, the step reports ERROR_NO_SNAPSHOT. An unknown name among existing
        // snapshots gives ERROR_SNAPSHOT_NOT_FOUND instead.
        assertEquals(Constants.ERROR_NO_SNAPSHOT, run("delete", Map.of("snapshot_name", "a"), vm).code());
        for (String name : List.of("a", "b", "c")) {
            run("create", Map.of("snapshot_name", name), vm);
        }

        WorkflowTaskResult byName = run("delete", Map.of("snapshot_name", "b"), vm);
        assertTrue(byName.success());
        assertEquals(List.of("a", "c"), ec2SnapshotNames("vol-aws-delete"));

        WorkflowTaskResult unknown = run("delete", Map.of("snapshot_name", "x"), vm);
        assertEquals(List.of(Constants.ERROR_SNAPSHOT_NOT_FOUND, false), List.of(unknown.code(), unknown.success()));
        // The failed delete left both remaining snapshots in place.
        assertEquals(List.of("a", "c"), ec2SnapshotNames("vol-aws-delete"));

        // With no snapshot_name, the step deletes the oldest snapshot left, a, so only c remains.
        assertTrue(run("delete", Map.of(), vm).success());
        assertEquals(List.of("c"), ec2SnapshotNames("vol-aws-delete"));
    }

    @Test
    void azureCreateAndDeleteASnapshotOfTheOsDisk() throws Exception {
        ManagedObjectReference vm = host.addTarget("MS_ARM", ManagedObjectType.VIRTUALMACHINE, "azure-vm");
        // The id is in lower case because StandInCloud keys ARM resources that way. The test
        // expects the space in "my snap" to become an underscore in the resource name.
        String id = "/subscriptions/subscription-1/resourcegroups/group-1/providers/microsoft.compute/snapshots/my_snap";

        WorkflowTaskResult created = run("create", Map.of("snapshot_name", "my snap"), vm);
        ObjectNode snapshot = StandInCloud.armResources.get(id);
        assertEquals(List.of(true, "Snapshot my_snap created"), List.of(created.success(), created.message()));
        // eastus is the region addTarget registers for any target that is not AWS.
        assertEquals("eastus", snapshot.path("location").asText());
        // The source is the OS disk that addTarget seeded for azure-vm. It is compared in its
        // original case.
        assertEquals("/subscriptions/subscription-1/resourceGroups/group-1/providers/Microsoft.Compute/disks/azure-vm-os",
                snapshot.at("/properties/creationData/sourceResourceId").asText());

        assertTrue(run("delete", Map.of("snapshot_name", "my snap"), vm).success());
        assertNull(StandInCloud.armResources.get(id));
    }
}
