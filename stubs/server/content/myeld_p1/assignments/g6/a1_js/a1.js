var objAssignmentData = {"itemId":"a1","title":"Week 1 Reading Check","questions":[{"id":"q1","text":"What is the river like?"}]};
