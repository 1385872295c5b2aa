/*
 * Abstract form section that shows one wrapping FormText message, with optional extra widgets
 * below it. The constructor builds everything at once, in this order: the subclass's
 * initializeSection, then a one-column composite, then the text from getMessage, then
 * createExtraComponents. Input or structure refresh triggers re-read getMessage and re-lay out the
 * parent. Subclasses supply the section setup and the message text.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.ui.BrowserServices;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class FormTextSectionPart extends BlueprintAwareSectionPart {
    /**
     * Assigned during construction by createFormText; updateFormText depends on it being set.
     */
    protected FormText formText;
    
    /**
     * The subclass hooks run inside this super constructor, before the subclass's own field
     * initializers, so they must not depend on those fields.
     */
    public FormTextSectionPart(Composite parent, FormToolkit toolkit) {
        super(parent, toolkit, FidelityAware.FULLY_AWARE);
        createContents(toolkit);
    }

    public void createContents(FormToolkit toolkit) {
        // get the section
        SizzleSection s = getSection();
        // The section is set up before any content is created, and the composite becomes its
        // client only at the end.
        initializeSection(s);

        // create the top composite, which will contain everything
        Composite topComposite = toolkit.createComposite(getContentsParent());
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 6;
        topComposite.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        topComposite.setLayoutData(gd);


        createFormText(toolkit, topComposite);
        // Added after the form text, so in the single-column grid any extra widgets sit below the
        // message.
        createExtraComponents(toolkit, topComposite);        
        
        s.setClient(topComposite);
    }
    
    protected abstract void initializeSection(SizzleSection s);
    
    protected abstract String getMessage();

    protected void createExtraComponents(FormToolkit toolkit, Composite topComposite) {
    }
    
    private void createFormText(FormToolkit toolkit,
            final Composite topComposite) {
        String contents = getMessage();
        // A plain substring test: any message containing "<a" keeps keyboard focus so its links
        // can be reached, while other messages are created with NO_FOCUS.
        boolean hasLinks = contents != null && contents.indexOf("<a") >= 0;
        formText = new FormText(topComposite, SWT.WRAP | (hasLinks ? 0 : SWT.NO_FOCUS));
        formText.marginWidth = 1;
        formText.marginHeight = 0;
        formText.setHyperlinkSettings(toolkit.getHyperlinkGroup());
        toolkit.adapt(formText, false, false);
        formText.setMenu(topComposite.getMenu());
        formText.addHyperlinkListener(new BrowserServices());
        if (contents != null) {
            // Tags are parsed and URLs are not auto-linked; a null message leaves the control
            // empty.
            formText.setText(contents, true, false);
        }
        formText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Clicking anywhere on the text moves focus to the enclosing section.
                FormTextSectionPart.this.getSection().setFocus();
            }
        });
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        formText.setLayoutData(gd);        
    }

    @Override
    protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
        return false;
    }

    @Override
    protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
        // Other triggers leave the text unchanged.
        if (trigger == RefreshTrigger.INPUT_CHANGED || trigger == RefreshTrigger.STRUCTURE_CHANGED) {
            updateFormText();
        }
    }

    protected void updateFormText() {
        String contents = getMessage();
        formText.setText(contents, true, false);
        // Lays out the parent again so a change in wrapped text height takes effect.
        formText.getParent().layout();
    }
}
