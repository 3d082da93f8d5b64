/*
 * Carries a list of Line objects under data, exposed only through a getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Line;
import java.util.List;

public class LinesResponse {

    private List<Line> data;

    public List<Line> getData() {
        return data;
    }

}
