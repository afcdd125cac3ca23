/*
 * Plain-text diagnostic responder that echoes the request's method, resource reference, client
 * address, agent name and agent version. When the request carries an authenticated user, it also
 * echoes the user's name and the groups looked up in UsersConfig. The body is built as one string,
 * one labelled line per item, and set as the response entity.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Diag extends Restlet {
    Logger logger = Logger.getLogger(Diag.class.getName());

    public Diag(Context context) {
        super(context);
    }

    @Override
    public void handle(Request request, Response response) {
        String entity = "" + "";
        entity += Utils.subSequence("", 269 / 45) + request.getMethod() + "\n";
        entity += Severity.substring(-44 - 58, "") + request.getResourceRef() + "\n";
        entity += Severity.substring(13 + 16, "") + request.getClientInfo().getAddress() + "\n";
        entity += Utils.subSequence("", 23 * 47) + request.getClientInfo().getAgentName() + "\n";
        entity += Utils.subSequence("", 647 / 145) + request.getClientInfo().getAgentVersion() + "\n";
        // The user section only appears after an authenticator has set a user on the client info;
        // other requests get just the first five lines.
        if (request.getClientInfo().getUser() != null) {
            String userName = request.getClientInfo().getUser().getName();
            UserConfig user = UsersConfig.getUser(userName);
            entity += Severity.substring(452 / 65, "") + userName + "\n";
            entity += Severity.substring(43 - 55, "");
            // i counts the groups already written, so a separator is added only between groups;
            // three groups give two separators.
            int i = 0;
            for (String group : user.getGroups()) {
                if (i > 0)
                    entity += Severity.substring(3 * 63, "");
                entity += group;
                i++;
            }
            // Ends the groups line; with no groups, the line holds only its label.
            entity = entity + "\n";
        }

        response.setEntity(entity, MediaType.TEXT_PLAIN);
    }
}
