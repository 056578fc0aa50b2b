/*
 * Builds rows of margin-rule input controls inside four VBoxes declared in FXML, and each box
 * starts with one row. A row is an HBox of labeled combo boxes, a day-count field and "+"/"-"
 * labels. "+" appends a new row to the same box, and "-" removes its own row while more than one
 * remains. No row values are read in this class.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 保证金规则维护类
 */
public class MarginRuleMngTabContent extends MxTabContent {

    @FXML private VBox vboxCcfx;
    @FXML private VBox vboxXsge;
    @FXML private VBox vboxXdce;
    @FXML private VBox vboxXzce;

    @FXML
    public void initialize () {
        vboxCcfx.getChildren().addAll(getNodes(vboxCcfx));
        vboxXsge.getChildren().addAll(getNodes(vboxXsge));
        vboxXdce.getChildren().addAll(getNodes(vboxXdce));
        vboxXzce.getChildren().addAll(getNodes(vboxXzce));
    }

    /**
     * Each call builds a new, independent row. The vbox argument is captured so that the row's
     * buttons act on the box that holds it.
     */
    public Parent getNodes (VBox vbox) {
        /* 品种类别 */
        Label type = new Label("品种类别");
        ComboBox<String> cboxType = new ComboBox<>();
        cboxType.getItems().addAll("单向合约","套利合约");

        /* 品种 */
        Label variety = new Label("品种");
        variety.setPadding(new Insets(0,0,0,10));
        ComboBox<String> cboxVariety = new ComboBox<>();
        cboxVariety.getItems().addAll("TS","TF","T","IF","IC","IH");

        /* 保证金规则 */
        Label rule = new Label("保证金规则");
        rule.setPadding(new Insets(0,0,0,10));
        ComboBox<String> cboxRule = new ComboBox<>();
        cboxRule.getItems().addAll("双边保证金","跨品种大边保证金","单品种大边保证金");

        /* 有效期 */
        Label period  = new Label("有效期");
        period.setPadding(new Insets(0,0,0,20));
        ComboBox<String> cmbPeriod = new ComboBox<>();
        cmbPeriod.getItems().addAll("最后交割日","最后交割月");
        Label bfDay = new Label("前");
        // A plain TextField without a formatter, so any text is accepted as the day count.
        TextField numDay = new TextField();
        numDay.setPrefWidth(40);
        Label tradeDay = new Label("交易日");
        
        Label addButton = new Label("+");
        Label delButton = new Label("-");

        // The new row is appended at the end of the box, not directly after the clicked row.
        addButton.setOnMouseClicked(event -> vbox.getChildren().addAll(getNodes(vbox)));
        // "-" removes this row, but the last row stays, since only a row's "+" adds rows again.
        delButton.setOnMouseClicked(event -> {
            if (vbox.getChildren().size() > 1) {
                // The button's parent is the HBox built below, so the whole row is removed.
                vbox.getChildren().remove(delButton.getParent());
            }
        });

        HBox hbox = new HBox();
        hbox.setSpacing(15);
        hbox.getChildren().addAll(type, cboxType, variety,
                cboxVariety, rule, cboxRule, period, cmbPeriod, bfDay, numDay, tradeDay, addButton, delButton);

        return hbox;
    }
}
