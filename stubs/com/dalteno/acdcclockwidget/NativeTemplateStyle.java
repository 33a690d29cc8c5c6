// Stand-in for the native-ad template style of the ads SDK's templates: no ad is ever served, so it holds nothing.
package com.dalteno.acdcclockwidget;

public class NativeTemplateStyle {
    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
