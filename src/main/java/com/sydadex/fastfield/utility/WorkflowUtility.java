/*
 * Fetches workflow details for a form from the Gatekeeper API, using the current account ID, the
 * form's ID and its workflow stage. A form without a workflow yields null, and no remote call is
 * made.
 */
package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;

public class WorkflowUtility {

    public static WorkflowWrapper checkForWorkflowInfo( Form form ) throws GatekeeperException {
        WorkflowWrapper workflow = ( form.getWorkflow() != null ? GatekeeperApiClient.getInstance().retrieveWorkflowInfo( GlobalState.getInstance().currentAccountId, form.getFormId(), form.getWorkflow().getStage()) : null );

        return workflow;
    }
}
