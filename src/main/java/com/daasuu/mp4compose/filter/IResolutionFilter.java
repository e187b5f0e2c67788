/*
 * Declares one method through which an implementing filter receives a Resolution.
 */
package com.daasuu.mp4compose.filter;

import com.daasuu.mp4compose.Resolution;

public interface IResolutionFilter {

    void setResolution(Resolution resolution);

}
